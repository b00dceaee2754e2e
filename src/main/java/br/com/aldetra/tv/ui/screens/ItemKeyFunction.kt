/*
 * Turns an index into the key that the lambda computes for that list item.
 */
package br.com.aldetra.tv.ui.screens

private class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
