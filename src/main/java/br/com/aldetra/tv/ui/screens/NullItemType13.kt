/*
 * Shared single instance that ignores its item and always returns null.
 */
package br.com.aldetra.tv.ui.screens

private object NullItemType13 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
