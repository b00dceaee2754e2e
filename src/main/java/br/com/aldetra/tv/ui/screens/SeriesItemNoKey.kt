package br.com.aldetra.tv.ui.screens

/**
 * Returns null for any item, so no item gets its own key.
 */
object SeriesItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
