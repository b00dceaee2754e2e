package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

/** Sets the selected region preference. */
private fun setRegion(target: MutableState<String>, code: String) {
    // The code is stored as given, with no validation or normalising.
    target.value = code
}
