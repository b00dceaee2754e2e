package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CanonicalChannelEntity

// Maps a list index to the content type computed for the item at that index.
class ItemContentTypeProvider(
    private val contentType: (CanonicalChannelEntity) -> Any?,
    private val items: List<CanonicalChannelEntity>
) : (Int) -> Any? {
    /**
     * Uses the same bounds as items, so a count larger than the list throws here.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
