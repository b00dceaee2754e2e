/*
 * Maps an index to contentType applied to items[index], so an out-of-range index throws.
 */
package br.com.aldetra.tv.ui.screens

@Suppress("FunctionName")
internal class AdultCategoriesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? =
        contentType(items[index])
}
