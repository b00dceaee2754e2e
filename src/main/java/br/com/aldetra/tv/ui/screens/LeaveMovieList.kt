/*
 * A callback that marks the movie list unfocused and moves the side panel to LETTERS.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class LeaveMovieList(
    private val listFocused: MutableState<Boolean>,
    private val panel: MutableState<CatalogSidePanel>
) : () -> Unit {
    override fun invoke() { listFocused.value = false; panel.value = CatalogSidePanel.LETTERS }
}
