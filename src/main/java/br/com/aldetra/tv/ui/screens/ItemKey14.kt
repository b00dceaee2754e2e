/*
 * Maps an index to its item's key; out-of-range indexes throw.
 */
package br.com.aldetra.tv.ui.screens

private class ItemKey14(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
