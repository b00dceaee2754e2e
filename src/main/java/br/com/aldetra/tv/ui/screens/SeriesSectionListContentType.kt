/*
 * Adapts a per-string content-type function into a lookup by index over the given list of strings.
 */
package br.com.aldetra.tv.ui.screens

private class SeriesSectionListContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
