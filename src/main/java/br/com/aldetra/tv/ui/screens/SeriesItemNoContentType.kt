package br.com.aldetra.tv.ui.screens

/**
 * Returns null for any item, so all items share one content type.
 */
object SeriesItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
