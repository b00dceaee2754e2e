/*
 * Ignores its argument and always returns null, whatever item it is given.
 */
package br.com.aldetra.tv.ui.screens

object SettingsNullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
