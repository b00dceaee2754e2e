package br.com.aldetra.tv.ui.screens

private class SeriesLetterListKey(
    private val key: (Any) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    /**
     * Calls key with the letter at this index. The index must be within items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
