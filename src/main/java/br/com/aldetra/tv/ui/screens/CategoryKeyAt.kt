/*
 * Turns a per-category key function into an index-based one: invoke applies key to items[i].
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.RawLiveCategoryEntity

private class CategoryKeyAt(
    private val key: ((RawLiveCategoryEntity) -> Any),
    private val items: List<RawLiveCategoryEntity>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
