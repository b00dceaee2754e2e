package br.com.aldetra.tv.ui.screens

private class LiveCategoryContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Content type of the item at index; the type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
