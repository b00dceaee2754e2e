/*
 * Turns a per-item content-type function into one taking a list index.
 */
package br.com.aldetra.tv.ui.screens

class SettingsItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
