package br.com.aldetra.tv.ui.screens

// Maps a list index to the content type of the item at that index
private class SeriesDetailContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the captured list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
