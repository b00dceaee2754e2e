package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.components.FocusLongButton

/**
 * Renders the server category at index; an index outside items throws.
 */
private class LiveCategoryItem(
    private val items: List<RawLiveCategoryEntity>,
    private val nav: NavHostController,
    private val categoryFocusRequester: FocusRequester,
    private val catCustom: State<List<CategoryCustomizationEntity>>,
    private val category: MutableState<String?>,
    private val focusedChannelId: MutableState<String?>,
    private val showCategories: MutableState<Boolean>,
    private val pendingListFocus: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entity = items[index]
        // Selection key of a category that comes from the server
        val key = "server:${entity.categoryId}"
        // If several customizations share this categoryId, the first one wins; with none, the
        // server name shows.
        val custom = catCustom.value.firstOrNull { it.categoryId == entity.categoryId }
        val label = custom?.customName ?: entity.name
        // Keyed on the selection key, so the click handler is rebuilt only when the category
        // changes.
        val onClick = remember(key) { categoryAction(key, category, focusedChannelId, showCategories, pendingListFocus) }
        val onLongClick = remember(nav, entity) { openCategoryAction(nav, entity) }
        // Only the selected category gets categoryFocusRequester, so a focus request lands on it.
        FocusLongButton(
            text = label,
            onClick = onClick,
            onLongClick = onLongClick,
            modifier = Modifier.fillMaxWidth(),
            selected = category.value == key,
            requestFocus = if (category.value == key) categoryFocusRequester else null,
            onDirectionLeft = remember { showCategoriesAction(showCategories, pendingListFocus) },
            singleLine = true,
        )
    }
}
