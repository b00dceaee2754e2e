/*
 * Turns a key function on items into one taking a list index.
 */
package br.com.aldetra.tv.ui.screens

class ItemKeyAltAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
