/*
 * A function object that ignores its argument and returns null for every input it receives.
 */
package br.com.aldetra.tv.ui.screens

object LazyItemsNullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
