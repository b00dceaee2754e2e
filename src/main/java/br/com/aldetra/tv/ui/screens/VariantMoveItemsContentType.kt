/*
 * Maps a list index to the content type of the element at that position.
 */
package br.com.aldetra.tv.ui.screens

private class VariantMoveItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
