package br.com.aldetra.tv.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.ui.PlayerView
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.player.PlayerStatus
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.player.SmartPlayerState
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun getActiveCategoryKey(state: MutableState<String>): String = state.value

private fun isFullscreen(state: MutableState<Boolean>): Boolean = state.value

internal fun setFullscreen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getRetryCounter(state: MutableIntState): Int = state.intValue

private fun isInfoVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun setInfoVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMenuVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun setMenuVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isSidebarOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setSidebarOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isGuideOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setGuideOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isStatsVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun setStatsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getZapOffset(state: MutableIntState): Int = state.intValue

private fun getResizeMode(state: MutableIntState): Int = state.intValue

private fun getPendingAction(state: MutableState<PendingLiveAction?>): PendingLiveAction? = state.value

private fun getPendingBlocks(state: MutableState<List<String>>): List<String> = state.value

private fun isPinDialogVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setPinDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPin(state: MutableState<String>): String = state.value

private fun isPinError(state: MutableState<Boolean>): Boolean = state.value

private fun setPinError(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun executeLiveAction(controller: SmartPlayerController, action: PendingLiveAction) {
    when (action) {
        is PendingLiveAction.Auto -> controller.playLive(action.channelId, action.quality, true)
        is PendingLiveAction.Variant -> controller.playLiveVariant(action.variantId, action.channelId, true)
    }
}

private fun requestLivePlay(
    scope: CoroutineScope,
    model: AppViewModel,
    activeCategoryKey: MutableState<String>,
    unlockedBlocks: SnapshotStateList<String>,
    pendingAction: MutableState<PendingLiveAction?>,
    pendingBlocks: MutableState<List<String>>,
    pin: MutableState<String>,
    pinError: MutableState<Boolean>,
    pinDialog: MutableState<Boolean>,
    controller: SmartPlayerController,
    action: PendingLiveAction
) {
    // The block lookup and the play or PIN decision run in the coroutine. The caller returns
    // before playback starts or the dialog opens.
    scope.launch {
        val profileId = model.container.library.activeProfileId()
        val blockKeys = model.container.library.liveBlockKeys(profileId, action.channelId, getActiveCategoryKey(activeCategoryKey))
        // Blocks already unlocked in this list are not asked for again. A channel with no locked
        // blocks plays directly.
        val lockedBlocks = blockKeys.filter { !unlockedBlocks.contains(it) }
        // Ask for the PIN when the channel hits blocks not yet unlocked
        if (lockedBlocks.isNotEmpty() && model.container.pinManager.hasPin()) {
            // The action and its blocks are stored before the dialog is shown, so the dialog never
            // opens without something to resume. The PIN text and error flag are cleared so each
            // prompt starts empty.
            setPendingAction(pendingAction, action)
            setPendingBlocks(pendingBlocks, lockedBlocks)
            setPin(pin, "")
            setPinError(pinError, false)
            setPinDialogVisible(pinDialog, true)
        } else {
            // This branch also runs when blocks are locked but no PIN is configured.
            executeLiveAction(controller, action)
        }
    }
}

internal fun zapLiveChannel(
    channelId: String,
    channels: List<CanonicalChannelEntity>,
    playerState: State<SmartPlayerState>,
    settings: State<TechnicalSettings>,
    scope: CoroutineScope,
    model: AppViewModel,
    activeCategoryKey: MutableState<String>,
    unlockedBlocks: SnapshotStateList<String>,
    pendingAction: MutableState<PendingLiveAction?>,
    pendingBlocks: MutableState<List<String>>,
    pin: MutableState<String>,
    pinError: MutableState<Boolean>,
    pinDialog: MutableState<Boolean>,
    controller: SmartPlayerController,
    offset: Int
) {
    // The channel the player reports takes priority over the one passed in, so zapping starts from
    // what is actually on screen.
    val current = currentPlayerState(playerState).logicalChannelId ?: channelId
    val currentIndex = channels.indexOfFirst { it.id == current }
    // An empty list also gives -1 from indexOfFirst. If the current channel is not in this list,
    // the zap does nothing.
    if (currentIndex < 0 || channels.isEmpty()) return
    val nextIndex = currentIndex + offset
    // Kotlin's % keeps the sign of the dividend, so the size is added back before the second
    // modulo. With 10 channels at index 0 and offset -1, this gives (-1 % 10 + 10) % 10 = 9, the
    // last channel.
    val wrapped = if (currentTechnicalSettings(settings).circularZapping) {
        ((nextIndex % channels.size) + channels.size) % channels.size
    } else {
        // Without circular zapping the index is clamped to the ends instead. With 10 channels,
        // offset -1 from index 0 stays at 0, and +3 from index 8 stops at 9.
        nextIndex.coerceIn(0, channels.lastIndex)
    }
    requestLivePlay(scope, model, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, controller, PendingLiveAction.Auto(channels[wrapped].id))
}

/**
 * This hides every overlay and the PIN dialog, clears the zap offset and returns to fullscreen.
 */
internal fun resetPlayerOverlays(infoVisible: MutableState<Boolean>, menuVisible: MutableState<Boolean>, sidebarOpen: MutableState<Boolean>, guideOpen: MutableState<Boolean>, statsVisible: MutableState<Boolean>, pinDialogVisible: MutableState<Boolean>, zapOffset: MutableIntState, fullscreen: MutableState<Boolean>, retryCounter: MutableIntState) {
    setInfoVisible(infoVisible, false)
    setMenuVisible(menuVisible, false)
    setSidebarOpen(sidebarOpen, false)
    setGuideOpen(guideOpen, false)
    setStatsVisible(statsVisible, false)
    setPinDialogVisible(pinDialogVisible, false)
    setZapOffset(zapOffset, 0)
    setFullscreen(fullscreen, true)
    // The retry counter is incremented, not reset, so every call leaves a value different from the
    // one before.
    setRetryCounter(retryCounter, getRetryCounter(retryCounter) + 1)
}

/**
 * The view is not focusable, so D-pad focus stays with the Compose UI. Built-in controls are off
 * because the screen draws its own.
 */
internal fun createPlayerView(controller: SmartPlayerController, resizeMode: MutableIntState, ctx: Context): PlayerView =
    PlayerView(ctx).apply {
        player = controller.player
        useController = false
        keepScreenOn = true
        // The resize mode is read once here. Later changes must go through updatePlayerResizeMode.
        this.resizeMode = getResizeMode(resizeMode)
        isFocusable = false
        isFocusableInTouchMode = false
    }

internal fun updatePlayerResizeMode(resizeMode: MutableIntState, view: PlayerView) {
    view.resizeMode = getResizeMode(resizeMode)
}

@Composable
internal fun PlaybackErrorContent(scope: CoroutineScope, model: AppViewModel, activeCategoryKey: MutableState<String>, controller: SmartPlayerController, playerState: State<SmartPlayerState>, channelId: String, unlockedBlocks: SnapshotStateList<String>, pendingAction: MutableState<PendingLiveAction?>, pendingBlocks: MutableState<List<String>>, pin: MutableState<String>, pinError: MutableState<Boolean>, pinDialog: MutableState<Boolean>) {
    Column(Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // This is valid only while the status is PlayerStatus.Failed. Any other status makes the
        // cast throw ClassCastException.
        Text((currentPlayerState(playerState).status as PlayerStatus.Failed).message, color = AppColors.error)
        androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
        FocusButton(
            label = "Tentar novamente",
            onClick = remember(scope, model, activeCategoryKey, controller, playerState, channelId) {
                {
                    retryPlayback(
                        channelId = channelId,
                        playerState = playerState,
                        scope = scope,
                        model = model,
                        activeCategoryKey = activeCategoryKey,
                        unlockedBlocks = unlockedBlocks,
                        pendingAction = pendingAction,
                        pendingBlocks = pendingBlocks,
                        pin = pin,
                        pinError = pinError,
                        pinDialog = pinDialog,
                        controller = controller
                    )
                }
            }
        )
    }
}

private fun retryPlayback(channelId: String, playerState: State<SmartPlayerState>, scope: CoroutineScope, model: AppViewModel, activeCategoryKey: MutableState<String>, unlockedBlocks: SnapshotStateList<String>, pendingAction: MutableState<PendingLiveAction?>, pendingBlocks: MutableState<List<String>>, pin: MutableState<String>, pinError: MutableState<Boolean>, pinDialog: MutableState<Boolean>, controller: SmartPlayerController) {
    // A retry goes through requestLivePlay again, so locked blocks still prompt for the PIN. It
    // prefers the player's logical channel over channelId.
    requestLivePlay(scope, model, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, controller, PendingLiveAction.Auto(currentPlayerState(playerState).logicalChannelId ?: channelId))
}

internal fun onChannelChosen(infoVisible: MutableState<Boolean>, scope: CoroutineScope, model: AppViewModel, activeCategoryKey: MutableState<String>, unlockedBlocks: SnapshotStateList<String>, pendingAction: MutableState<PendingLiveAction?>, pendingBlocks: MutableState<List<String>>, pin: MutableState<String>, pinError: MutableState<Boolean>, pinDialog: MutableState<Boolean>, controller: SmartPlayerController, channelId: String) {
    // The info overlay is hidden before the play request, whether or not a PIN prompt follows.
    setInfoVisible(infoVisible, false)
    requestLivePlay(scope, model, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, controller, PendingLiveAction.Auto(channelId))
}
