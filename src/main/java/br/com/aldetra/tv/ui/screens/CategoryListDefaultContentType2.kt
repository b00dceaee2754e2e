package br.com.aldetra.tv.ui.screens

// Default content type of the list items: none.
internal object CategoryListDefaultContentType2 : (Any?) -> Any? {
    /**
     * Same as CategoryListDefaultContentType: null gives all items one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
