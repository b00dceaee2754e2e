/*
 * Maps an index to the key function's result for the item at that index.
 */
package br.com.aldetra.tv.ui.screens

class ServerListKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
