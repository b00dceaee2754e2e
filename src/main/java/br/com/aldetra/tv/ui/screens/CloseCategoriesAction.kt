package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Holds only shared states, so one instance can be remembered without keys.
 */
class CloseCategoriesAction(
    private val showCategoriesState: MutableState<Boolean>,
    private val pendingListFocusState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        closeCategoriesToList(showCategoriesState, pendingListFocusState)
    }
}
