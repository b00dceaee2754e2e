package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Click handler bound to one category key, passed last to selectCategory with the four shared
 * states.
 */
class SelectCategoryAction(
    private val key: String,
    private val categoryState: MutableState<String>,
    private val focusedChannelIdState: MutableState<String>,
    private val showCategoriesState: MutableState<Boolean>,
    private val pendingListFocusState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectCategory(categoryState, focusedChannelIdState, showCategoriesState, pendingListFocusState, key)
    }
}
