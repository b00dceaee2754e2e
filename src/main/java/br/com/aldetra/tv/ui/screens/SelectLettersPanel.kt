/*
 * A callback that sets the shared side-panel state to LETTERS; category rows use it for right-key
 * presses.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectLettersPanel(private val panel: MutableState<CatalogSidePanel>) : () -> Unit {
    override fun invoke() { panel.value = CatalogSidePanel.LETTERS }
}
