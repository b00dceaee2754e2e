package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.database.VodCategoryEntity

/**
 * Click action for one category row. It holds all the state it needs, so a row can remember it as
 * a single object.
 */
internal class CategoryRequestClick(
    private val entity: VodCategoryEntity,
    private val lockedCategoryIds: Set<String>,
    private val pendingProtectedCategory: MutableState<String>,
    private val category: MutableState<String>,
    private val panel: MutableState<CatalogSidePanel>,
    private val pendingListFocus: MutableState<Boolean>,
    private val categoryTransitionReady: MutableState<Boolean>,
    private val focusedItemId: MutableState<String>,
    private val pendingScrollTop: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The entity's categoryId goes last. Everything else, including the locked check, is left
        // to requestCategory.
        requestCategory(
            lockedCategoryIds, pendingProtectedCategory, category, panel,
            pendingListFocus, categoryTransitionReady, focusedItemId,
            pendingScrollTop, entity.categoryId
        )
    }
}
