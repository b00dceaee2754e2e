/*
 * Turns an index into the content type that the lambda gives for that list item.
 */
package br.com.aldetra.tv.ui.screens

private class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
