/*
 * Resolves an index to key(items[index]); the list must contain that index.
 */
package br.com.aldetra.tv.ui.screens

@Suppress("FunctionName")
internal class CategoriesKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any =
        key(items[index])
}
