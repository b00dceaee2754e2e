/*
 * A key function that returns null for any item, whatever its type.
 */
package br.com.aldetra.tv.ui.screens

object ServerListNoKey : (Any?)->Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
