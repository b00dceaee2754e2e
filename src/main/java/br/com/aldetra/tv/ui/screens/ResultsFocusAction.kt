package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Focus callback that marks the results list as focused.
 */
internal class ResultsFocusAction(
    private val resultsFocused: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
                        resultsFocused.value = true
                    }
}
