package br.com.aldetra.tv.ui.screens

// Maps a list index to the key of the item at that index
private class SeriesDetailKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the captured list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
