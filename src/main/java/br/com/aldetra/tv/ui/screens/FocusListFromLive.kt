package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Focus callback for a live row; it only raises the shared list-focus flag and never lowers it.
 */
internal class FocusListFromLive(
    private val listFocused: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        listFocused.value = true
    }
}
