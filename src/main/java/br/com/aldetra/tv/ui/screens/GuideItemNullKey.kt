package br.com.aldetra.tv.ui.screens

/** Item function for the guide list that yields null for every item. */
object GuideItemNullKey : (Any?) -> Any? {
    /**
     * Returns the same null for every item, so no item is told apart here.
     */
    override fun invoke(i: Any?): Any? = null
}
