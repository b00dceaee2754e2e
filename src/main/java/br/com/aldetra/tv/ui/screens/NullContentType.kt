/*
 * Ignores its argument and returns null for every input, used as a content type.
 */
package br.com.aldetra.tv.ui.screens

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(obj: Any?): Nothing? = null
}
