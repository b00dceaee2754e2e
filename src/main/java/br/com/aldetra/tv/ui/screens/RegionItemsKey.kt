package br.com.aldetra.tv.ui.screens

class RegionItemsKey(
    val key: (String) -> Any?,
    val regions: List<String>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within regions, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(regions[index])
}
