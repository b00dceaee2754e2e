/*
 * Maps an index to its item's nullable content type; out-of-range indexes throw.
 */
package br.com.aldetra.tv.ui.screens

private class ItemType15(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
