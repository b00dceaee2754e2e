/*
 * Turns a list index into a key by passing the item at that position to the key function.
 */
package br.com.aldetra.tv.ui.screens

class LazyItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
