/*
 * Returned from a DisposableEffect, so controller.stopPlayback() runs when the effect leaves
 * composition or restarts.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import br.com.aldetra.tv.player.SmartPlayerController

// Stops playback when leaving the screen
internal class EpisodePlayerDisposable(private val controller: SmartPlayerController) : DisposableEffectResult {
    override fun dispose() { controller.stopPlayback() }
}
