/*
 * Turns a per-channel content-type function into one that takes a list index and reads the channel
 * from the captured items.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CanonicalChannelEntity

private class MergeChannelsItemsContentType(
    private val contentType: (CanonicalChannelEntity) -> Any?,
    private val items: List<CanonicalChannelEntity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
