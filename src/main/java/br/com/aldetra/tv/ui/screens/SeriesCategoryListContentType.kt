package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.SeriesCategoryEntity

/**
 * Maps a lazy-list index to the content type of the category stored there.
 */
private class SeriesCategoryListContentType(
    private val contentType: (SeriesCategoryEntity) -> Any?,
    private val items: List<SeriesCategoryEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
