/*
 * A category content-type function that ignores its argument and always returns null.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.RawLiveCategoryEntity

private object NullCategoryContentType : (RawLiveCategoryEntity) -> Nothing? {
    override fun invoke(item: RawLiveCategoryEntity) = null
}
