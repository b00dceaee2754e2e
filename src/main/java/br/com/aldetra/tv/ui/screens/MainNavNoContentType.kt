/*
 * Function object that ignores its single argument and always returns null.
 */
package br.com.aldetra.tv.ui.screens

private object MainNavNoContentType : (Any?) -> Nothing? {
    override fun invoke(unused: Any?): Nothing? = null
}
