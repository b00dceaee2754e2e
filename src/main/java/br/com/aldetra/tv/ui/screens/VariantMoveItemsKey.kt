/*
 * Maps a list index to the key computed for that element.
 */
package br.com.aldetra.tv.ui.screens

private class VariantMoveItemsKey<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
