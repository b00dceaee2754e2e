/*
 * Stores a quality preference as its name in a Compose String state.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.core.QualityPreference

/** Sets the selected quality preference. */
private fun setQuality(target: MutableState<String>, q: QualityPreference) {
    // Writing value makes Compose recompose anything that reads this state.
    target.value = q.name
}
