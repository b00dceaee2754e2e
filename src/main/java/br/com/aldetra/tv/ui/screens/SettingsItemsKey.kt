/*
 * Maps a list index to that item's key; an out-of-range index throws.
 */
package br.com.aldetra.tv.ui.screens

class SettingsItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
