/*
 * Ignores its argument and returns null for every item passed in.
 */
package br.com.aldetra.tv.ui.screens

private object VariantMoveItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
