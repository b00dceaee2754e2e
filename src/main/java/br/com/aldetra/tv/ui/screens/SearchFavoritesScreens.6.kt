package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import br.com.aldetra.tv.ui.components.FocusButton

private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun currentFilter(state: MutableState<String?>): String? = state.value

/**
 * Clears the flag before requesting focus, so the dismissed element is already hidden when focus
 * moves to the requester.
 */
private fun dismissAndFocus(state: MutableState<Boolean>, requester: FocusRequester) {
    setFlag(state, false)
    // A failed focus request is ignored.
    runCatching { requester.requestFocus() }
}

private fun dismiss(state: MutableState<Boolean>) = setFlag(state, false)

private fun LazyListScope.addFilterButtons(
    selected: MutableState<String?>,
    sidebarFocused: MutableState<Boolean>,
) {
    item {
        // The button is highlighted only while the current filter is null, so exactly one of the
        // first three buttons shows as selected.
        val focused = currentFilter(selected) == null
        FocusButton("Todos", { setFilter(selected, null) }, selected = focused, onFocus = { setFlag(sidebarFocused, false) })
    }
    item {
        val focused = currentFilter(selected) == "LIVE"
        FocusButton("TV", { setFilter(selected, "LIVE") }, selected = focused, onFocus = { setFlag(sidebarFocused, false) })
    }
    item {
        val focused = currentFilter(selected) == "VOD"
        FocusButton("Filmes", { setFilter(selected, "VOD") }, selected = focused, onFocus = { setFlag(sidebarFocused, false) })
    }
    item { addFourthFilterButton(selected, sidebarFocused) }
}
