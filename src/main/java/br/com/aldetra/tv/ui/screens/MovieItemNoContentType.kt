/*
 * Content-type lambda that returns null for any item.
 */
package br.com.aldetra.tv.ui.screens

object MovieItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
