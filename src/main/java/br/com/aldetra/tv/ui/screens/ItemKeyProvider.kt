package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CanonicalChannelEntity

// Maps a list index to the key computed for the item at that index.
class ItemKeyProvider(
    private val key: (CanonicalChannelEntity) -> Any?,
    private val items: List<CanonicalChannelEntity>
) : (Int) -> Any? {
    /**
     * The index must be within items, otherwise List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
