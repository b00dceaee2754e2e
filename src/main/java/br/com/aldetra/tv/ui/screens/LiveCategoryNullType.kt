package br.com.aldetra.tv.ui.screens

/**
 * Ignores its argument and always returns null.
 */
private object LiveCategoryNullType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
