package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.core.QualityPreference

private class ChannelQualityItemsContentType(
    private val contentType: (QualityPreference) -> Any?,
    private val items: List<QualityPreference>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items, or the lookup throws before contentType runs.
     */
    override fun invoke(index: Int): Any? { val item = items[index]
return contentType.invoke(item) }
}
