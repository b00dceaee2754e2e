/*
 * Turns a per-item content-type function into one that takes a list index, returning the result
 * for items[index].
 */
package br.com.aldetra.tv.ui.screens

private class MainNavItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
