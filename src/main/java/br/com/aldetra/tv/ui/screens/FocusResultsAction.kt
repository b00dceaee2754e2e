package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Raises the results-focus flag; nothing here ever sets it back to false.
 */
internal class FocusResultsAction(
    private val resultsFocused: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        resultsFocused.value = true
    }
}
