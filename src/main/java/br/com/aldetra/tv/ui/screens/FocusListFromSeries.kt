package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Focus callback for a series row; it only raises the shared list-focus flag.
 */
internal class FocusListFromSeries(
    private val listFocused: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        listFocused.value = true
    }
}
