package br.com.aldetra.tv.ui.screens

// Episode rows declare no content type
private object SeriesDetailNoContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
