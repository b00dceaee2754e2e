package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

private class OpenCategoriesPanel(
    private val panel: MutableState<CatalogSidePanel?>,
) : () -> Unit {
    override fun invoke() {
        // Shares one panel state with the letters panel, replacing it.
        panel.value = CatalogSidePanel.CATEGORIES
    }
}
