/*
 * Acts as a Compose DisposableEffect result that stops the controller's playback when the effect
 * leaves composition or restarts on changed keys.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import br.com.aldetra.tv.player.SmartPlayerController

internal class VodPlayerDisposableEffect(private val controller: SmartPlayerController) :
    DisposableEffectResult {

    override fun dispose() {
        controller.stopPlayback()
    }
}
