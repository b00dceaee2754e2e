package br.com.aldetra.tv.ui.screens

// Resolves the content type of the item at a list index.
class SeriesItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    /**
     * Index must lie within items; content type comes from the item.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
