package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import br.com.aldetra.tv.player.SmartPlayerController

// Stops playback when the effect leaves the composition.
class ControllerDisposer(
    private val controller: SmartPlayerController
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves the composition or its keys change, so playback stops in
        // both cases.
        controller.stopPlayback()
    }
}
