/*
 * A content-type function that ignores its argument and returns null for every value.
 */
package br.com.aldetra.tv.ui.screens

object ChannelsNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? = null
}
