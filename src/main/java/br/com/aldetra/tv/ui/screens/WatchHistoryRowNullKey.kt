/*
 * A key lambda that returns null for any item it is given.
 */
package br.com.aldetra.tv.ui.screens

private object WatchHistoryRowNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
