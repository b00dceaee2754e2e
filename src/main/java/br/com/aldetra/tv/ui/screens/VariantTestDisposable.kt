/*
 * Serves as a Compose disposable-effect result that stops the controller's playback on disposal.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import br.com.aldetra.tv.player.SmartPlayerController

class VariantTestDisposable(
    private val controller: SmartPlayerController
    ): DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        controller.stopPlayback()
    }

}
