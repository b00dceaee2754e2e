package br.com.aldetra.tv.ui.screens

// Resolves the content type of the letter at a list index.
class LetterItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
