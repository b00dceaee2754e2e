package br.com.aldetra.tv.ui.screens

private class LiveCategoryKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Key of the item at index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
