package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.ui.components.FocusButton

/**
 * Renders one category row. Clicks, focus and panel changes all go through the shared MutableState
 * objects, so one row updates the whole screen.
 */
private class SeriesCategoryListItem(
    private val items: List<SeriesCategoryEntity>,
    private val lockedCategoryIds: Set<String>,
    private val categoryState: MutableState<String?>,
    private val focusedItemIdState: MutableState<String?>,
    private val categoryFocusRequester: FocusRequester,
    private val pendingProtectedCategoryState: MutableState<SeriesCategoryEntity?>,
    private val panelState: MutableState<SeriesTab?>,
    private val pendingListFocusState: MutableState<Boolean>,
    private val categoryTransitionReadyState: MutableState<Boolean>,
    private val pendingScrollTopState: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val selectedCategoryId = categoryState.value
        // Locked categories are marked with a padlock in front of their name
        val label = if (lockedCategoryIds.contains(item.categoryId)) "🔒 ${item.name}" else item.name
        // The click handler is rebuilt only when one of these keys changes. A different item or
        // lock set gives a fresh handler.
        val onClick = remember(lockedCategoryIds, categoryState, focusedItemIdState, item) {
            seriesCategoryClickAction(
                item = item,
                lockedCategoryIds = lockedCategoryIds,
                pendingProtectedCategoryState = pendingProtectedCategoryState,
                categoryState = categoryState,
                panelState = panelState,
                pendingListFocusState = pendingListFocusState,
                categoryTransitionReadyState = categoryTransitionReadyState,
                focusedItemIdState = focusedItemIdState,
                pendingScrollTopState = pendingScrollTopState
            )
        }
        // Remembered without keys, so this row keeps the first handler it built.
        val onOpenSections = remember { seriesOpenPanelFromCategory(panelState) }
        FocusButton(
            title = label,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            selected = selectedCategoryId == item.categoryId,
            focusRequester = if (selectedCategoryId == item.categoryId) categoryFocusRequester else null,
            onRight = onOpenSections,
            alignStart = true
        )
    }
}
