/*
 * Function object that returns null as the key for any item.
 */
package br.com.aldetra.tv.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
