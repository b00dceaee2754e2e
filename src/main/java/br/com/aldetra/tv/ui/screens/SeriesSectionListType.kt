package br.com.aldetra.tv.ui.screens

// Default content type for the section list: none
private object SeriesSectionListType : (Any?) -> Nothing? {
    /**
     * Returning null puts every section row in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
