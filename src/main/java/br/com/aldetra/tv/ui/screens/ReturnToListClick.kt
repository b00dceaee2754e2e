package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

private class ReturnToListClick(
    private val panel: MutableState<CatalogSidePanel?>,
    private val pendingListFocus: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Delegates to returnToList with the panel and pending list focus states.
     */
    override fun invoke() {
        returnToList(
            panel = panel,
            pendingListFocus = pendingListFocus,
        )
    }
}
