package br.com.aldetra.tv.ui.screens

/**
 * Maps a list index to its item's key; out-of-range indices throw.
 */
private class SectionKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
