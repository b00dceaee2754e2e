package br.com.aldetra.tv.ui.screens

// Series rows declare no content type
private object SeriesListNoContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
