package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.VodItemEntity

// Resolves the content type of the movie at a list index.
class MovieItemContentType(
    private val contentType: (VodItemEntity) -> Any?,
    private val items: List<VodItemEntity>,
) : Function1<Int, Any?> {
    /**
     * Content type comes from the item, not from its index.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
