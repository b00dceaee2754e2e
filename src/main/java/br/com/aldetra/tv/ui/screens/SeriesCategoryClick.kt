package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.database.SeriesCategoryEntity

/**
 * Click handler for one category entry that carries the shared screen states into requestCategory.
 */
private class SeriesCategoryClick(
    private val category: SeriesCategoryEntity,
    private val lockedCategoryIds: Set<String>,
    private val pendingProtectedCategory: MutableState<String?>,
    private val selectedCategory: MutableState<String>,
    private val panel: MutableState<CatalogSidePanel>,
    private val pendingListFocus: MutableState<Boolean>,
    private val categoryTransitionReady: MutableState<Boolean>,
    private val focusedItemId: MutableState<String?>,
    private val pendingScrollTop: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only the category id comes from the entity; the locked set is fixed when the handler is
        // built.
        requestCategory(
            lockedCategoryIds = lockedCategoryIds,
            pendingProtectedCategory = pendingProtectedCategory,
            selectedCategory = selectedCategory,
            panel = panel,
            pendingListFocus = pendingListFocus,
            categoryTransitionReady = categoryTransitionReady,
            focusedItemId = focusedItemId,
            pendingScrollTop = pendingScrollTop,
            category = category.categoryId,
        )
    }
}
