/*
 * A callback that sets the shared side-panel state to CATEGORIES when invoked.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectCategoriesPanel(private val panel: MutableState<CatalogSidePanel>) : () -> Unit {
    override fun invoke() { panel.value = CatalogSidePanel.CATEGORIES }
}
