package br.com.aldetra.tv.ui.screens

// Resolves the key of the item at a list index.
class SeriesItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    /**
     * Index must lie within items; the key comes from the item itself.
     */
    override fun invoke(index: Int) = key(items[index])
}
