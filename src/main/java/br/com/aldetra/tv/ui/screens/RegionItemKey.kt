/*
 * Turns a per-item key function into one that takes a list index, returning key(items[index]).
 */
package br.com.aldetra.tv.ui.screens

private class RegionItemKey<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
