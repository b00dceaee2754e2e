package br.com.aldetra.tv.ui.screens

/**
 * Gives every letter row the same content type, null.
 */
object LetterItemNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? = null
}
