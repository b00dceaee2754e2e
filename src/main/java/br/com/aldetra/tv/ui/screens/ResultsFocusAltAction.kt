package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Same behaviour as ResultsFocusAction; used by the series result rows.
 */
internal class ResultsFocusAltAction(
    private val resultsFocused: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
                        resultsFocused.value = true
                    }
}
