/*
 * Function object that returns null as the content type for any item.
 */
package br.com.aldetra.tv.ui.screens

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
