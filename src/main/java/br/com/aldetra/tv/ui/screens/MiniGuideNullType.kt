package br.com.aldetra.tv.ui.screens

private class MiniGuideNullType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only so a bad index fails; the type is always null.
        items[index]
        return null
    }
}
