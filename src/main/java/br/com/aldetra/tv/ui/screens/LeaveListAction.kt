package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

class LeaveListAction(
    private val listFocusedState: MutableState<Boolean>,
    private val showCategoriesState: MutableState<Boolean>,
    private val pendingListFocusState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Hands focus to the categories panel and cancels any pending request to refocus the list.
     */
    override fun invoke() {
        setListFocused(listFocusedState, false)
        setShowCategories(showCategoriesState, true)
        setPendingListFocus(pendingListFocusState, false)
    }
}
