/*
 * Adapts an item-based key lambda to take a list index; an out-of-range index throws.
 */
package br.com.aldetra.tv.ui.screens

class MoviesKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
