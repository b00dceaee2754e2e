package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

private class OpenLettersPanel(
    private val panel: MutableState<CatalogSidePanel?>,
) : () -> Unit {
    override fun invoke() {
        // Opening the letters panel replaces whichever panel is shown.
        panel.value = CatalogSidePanel.LETTERS
    }
}
