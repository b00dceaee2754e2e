/*
 * Turns a content-type function on items into one taking a list index.
 */
package br.com.aldetra.tv.ui.screens

class ItemContentTypeAltAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
