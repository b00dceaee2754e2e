/*
 * Looks up the item at a list index and returns whatever content type the given function yields
 * for it.
 */
package br.com.aldetra.tv.ui.screens

class LazyItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
