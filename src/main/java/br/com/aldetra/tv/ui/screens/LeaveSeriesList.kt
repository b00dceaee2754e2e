package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

private class LeaveSeriesList(
    private val listFocused: MutableState<Boolean>,
    private val panel: MutableState<CatalogSidePanel?>,
) : () -> Unit {
    /**
     * Leaving the list moves the focus state to the letters panel.
     */
    override fun invoke() {
        listFocused.value = false
        panel.value = CatalogSidePanel.LETTERS
    }
}
