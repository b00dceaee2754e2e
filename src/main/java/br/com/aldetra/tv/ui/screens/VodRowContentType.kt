/*
 * Maps a lazy row index to its item's content type by applying the wrapped lambda.
 */
package br.com.aldetra.tv.ui.screens

private class VodRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
