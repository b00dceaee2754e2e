/*
 * Turns a list index into the content type of the item at that position.
 */
package br.com.aldetra.tv.ui.screens

private class CategoryContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
