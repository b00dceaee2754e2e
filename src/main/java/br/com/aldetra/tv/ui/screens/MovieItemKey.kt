package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.VodItemEntity

// Resolves the key of the movie at a list index.
class MovieItemKey(
    private val key: (VodItemEntity) -> Any,
    private val items: List<VodItemEntity>,
) : Function1<Int, Any> {
    /**
     * Index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
