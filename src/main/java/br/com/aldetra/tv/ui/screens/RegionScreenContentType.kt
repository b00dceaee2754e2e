/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package br.com.aldetra.tv.ui.screens

class RegionScreenContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
