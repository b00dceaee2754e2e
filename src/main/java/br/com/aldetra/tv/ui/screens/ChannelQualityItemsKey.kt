package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.core.QualityPreference

private class ChannelQualityItemsKey(
    private val key: (QualityPreference) -> Any?,
    private val items: List<QualityPreference>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items, or the lookup throws before key runs.
     */
    override fun invoke(index: Int): Any? { val item = items[index]
return key.invoke(item) }
}
