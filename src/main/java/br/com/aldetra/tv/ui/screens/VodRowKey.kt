/*
 * Maps a lazy row index to the key that the wrapped lambda gives for that item.
 */
package br.com.aldetra.tv.ui.screens

private class VodRowKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
