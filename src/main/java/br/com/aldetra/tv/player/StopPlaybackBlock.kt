/*
 * Stops the controller's playback: it can first save the current item's position, then cancels its
 * three jobs, stops and clears the player, drops the live parental authorization and resets the
 * state.
 */
package br.com.aldetra.tv.player

import br.com.aldetra.tv.core.PlaybackType

internal suspend fun stopPlaybackBlock(controller: SmartPlayerController, saveProgress: Boolean) {
    if (saveProgress) {
        val state = controller._state.value
        val itemId = state.itemId
        // Only a known, non-live item with a positive duration gets saved.
        if (itemId != null && state.playbackType != PlaybackType.LIVE && controller.player.duration > 0L) {
            controller.library.saveProgress(
                controller.library.activeProfileId(),
                state.playbackType,
                itemId,
                controller.player.currentPosition,
                controller.player.duration
            )
        }
    }
    controller.monitorJob?.cancel()
    controller.progressJob?.cancel()
    controller.upgradeJob?.cancel()
    controller.player.stop()
    controller.player.clearMediaItems()
    controller.parentalAuthorizedLiveId = null
    controller._state.value = SmartPlayerState()
}
