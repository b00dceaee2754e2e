package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

// Selects the category with the captured key in the live channel list.
internal class LiveCategorySelector(
    private val key: String,
    private val category: MutableState<String>,
    private val focusedChannelId: MutableState<String?>,
    private val showCategories: MutableState<Boolean>,
    private val pendingListFocus: MutableState<Boolean>
) : () -> Unit {
    /**
     * The key is fixed at construction, so each instance always selects that one category.
     */
    override fun invoke() = selectCategory(category, focusedChannelId, showCategories, pendingListFocus, key)
}
