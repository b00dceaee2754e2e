package br.com.aldetra.tv.ui.screens

/**
 * Maps a list index to the content type of the string at that index.
 */
private class ChannelRegionItemsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? { val item = items[index]
return contentType.invoke(item) }
}
