/*
 * Returns null for any input, so every item gets the same result.
 */
package br.com.aldetra.tv.ui.screens

@Suppress("FunctionName")
internal object AdultLiveCategoryNullKey : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? =
        null
}
