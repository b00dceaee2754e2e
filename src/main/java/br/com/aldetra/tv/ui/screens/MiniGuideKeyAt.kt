package br.com.aldetra.tv.ui.screens

private class MiniGuideKeyAt(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key function sees both the position and the item.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
