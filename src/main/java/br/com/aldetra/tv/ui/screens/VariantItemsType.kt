package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ChannelVariantEntity

class VariantItemsType(
    val contentType: (ChannelVariantEntity) -> Any?,
    val variants: List<ChannelVariantEntity>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within variants, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(variants[index])
}
