package br.com.aldetra.tv.ui.screens

// Maps a list index to the content type computed for the item at that index.
class ItemContentTypeProvider(
    private val contentType: (br.com.aldetra.tv.database.CanonicalChannelEntity) -> Any?,
    private val items: List<br.com.aldetra.tv.database.CanonicalChannelEntity>
) : (Int) -> Any? {
    /**
     * Uses the same bounds as items, so a count larger than the list throws here.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
