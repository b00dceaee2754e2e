/*
 * Maps an index to the content type of items[i]; contentType may return null.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.RawLiveCategoryEntity

private class CategoryTypeAt(
    private val contentType: ((RawLiveCategoryEntity) -> Any?),
    private val items: List<RawLiveCategoryEntity>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
