/*
 * Maps a list index to the key of the channel at that position in items.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CanonicalChannelEntity

private class MergeChannelsItemsKey(
    private val key: (CanonicalChannelEntity) -> Any?,
    private val items: List<CanonicalChannelEntity>,
) : Function1<Int, Any?> {
    /**
     * An index outside the list throws on lookup.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
