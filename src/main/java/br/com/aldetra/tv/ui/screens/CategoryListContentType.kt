package br.com.aldetra.tv.ui.screens

// Maps an item index to the content type of the item at that index.
internal class CategoryListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws, so the list's item count must match items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
