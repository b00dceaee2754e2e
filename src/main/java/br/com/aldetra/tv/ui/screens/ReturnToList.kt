package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Hands the panel and the pending list-focus flag to returnToList.
 */
internal class ReturnToList(
    private val panel: MutableState<CatalogSidePanel>,
    private val pendingListFocus: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { returnToList(panel, pendingListFocus) }
}
