package br.com.aldetra.tv.ui.screens

// Default content type for the region list: no type for any item.
object RegionItemsDefault : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
