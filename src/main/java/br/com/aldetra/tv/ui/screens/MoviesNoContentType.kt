package br.com.aldetra.tv.ui.screens

/**
 * Gives every movie row the same content type, null.
 */
object MoviesNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? = null
}
