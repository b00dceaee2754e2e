package br.com.aldetra.tv.ui.screens

// Default content type for the variant list: no type for any item.
object VariantItemsDefault : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
