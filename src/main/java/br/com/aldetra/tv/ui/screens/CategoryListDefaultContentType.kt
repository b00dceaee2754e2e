package br.com.aldetra.tv.ui.screens

// Default content type of the list items: none.
internal object CategoryListDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
