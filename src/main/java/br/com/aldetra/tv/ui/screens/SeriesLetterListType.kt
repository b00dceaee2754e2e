package br.com.aldetra.tv.ui.screens

// Default content type for the letter list: none
private object SeriesLetterListType : (Any?) -> Nothing? {
    /**
     * Returning null puts every letter row in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
