package br.com.aldetra.tv.ui.screens

private class SeriesLetterListContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    /**
     * Calls contentType with the letter at this index. The index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
