package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.player.SmartPlayerState
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

// Remote-control key handler of the live player screen.
internal class LivePlayerKeyHandler(
    private val modalOpen: Boolean,
    private val nav: NavHostController,
    private val qualityMenu: MutableState<Boolean>,
    private val overlay: MutableState<Boolean>,
    private val overlayTick: MutableIntState,
    private val advancedMenu: MutableState<Boolean>,
    private val okStage: MutableIntState,
    private val channelMenu: MutableState<Boolean>,
    private val miniGuide: MutableState<Boolean>,
    private val playerCategories: MutableState<Boolean>,
    private val channelId: String,
    private val zappable: List<CanonicalChannelEntity>,
    private val state: State<SmartPlayerState>,
    private val technical: State<TechnicalSettings>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val activeCategoryKey: MutableState<String>,
    private val unlockedBlocks: SnapshotStateList<String>,
    private val pendingAction: MutableState<PendingLiveAction?>,
    private val pendingBlocks: MutableState<List<String>>,
    private val pin: MutableState<String>,
    private val pinError: MutableState<Boolean>,
    private val pinDialog: MutableState<Boolean>,
    private val controller: SmartPlayerController
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // KeyUp and other event types return false, so each press acts once instead of on both
        // down and up.
        if (ev.type != KeyEventType.KeyDown) return false
        val k = ev.key

        // While a modal is open, only Menu (quality menu) and Info (advanced menu) are handled here:
        // they close their open menu and show the overlay again.
        if (modalOpen) {
            when (k) {
                // Bumping overlayTick changes state even when overlay is already true, so
                // observers see a fresh show.
                Key.Menu -> if (qualityMenu.value) { qualityMenu.value = false; overlay.value = true; overlayTick.intValue++; return true }
                Key.Info -> if (advancedMenu.value) { advancedMenu.value = false; overlay.value = true; overlayTick.intValue++; return true }
            }
            // Any other key, or Menu and Info with their menu already closed, stays unconsumed
            // while a modal is open.
            return false
        }

        // OK / Enter: the first press shows the overlay, the second opens the channel menu.
        when (k) {
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                // Any nonzero stage counts as the second press.
                if (okStage.intValue == 0) {
                    // 1st press — show the overlay, advance to the next stage.
                    overlay.value = true; overlayTick.intValue++; okStage.intValue = 1
                } else {
                    // 2nd press — open the channel menu and close the other panels (cycle restarts).
                    channelMenu.value = true; miniGuide.value = false; playerCategories.value = false
                    qualityMenu.value = false; advancedMenu.value = false; okStage.intValue = 0
                }
                return true
            }
        }
        // The other handled keys restart the OK cycle.
        when (k) {
            // Up steps forward (+1) and Down steps back (-1) through zappable from the current
            // channel.
            Key.DirectionUp, Key.ChannelUp -> { okStage.intValue = 0; overlay.value = true; overlayTick.intValue++; zap(channelId, zappable, state, technical, scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, controller, 1) }
            Key.DirectionDown, Key.ChannelDown -> { okStage.intValue = 0; overlay.value = true; overlayTick.intValue++; zap(channelId, zappable, state, technical, scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, controller, -1) }
            // Left opens the mini guide and closes the other panels, so only one panel is shown.
            Key.DirectionLeft -> { okStage.intValue = 0; overlay.value = true; overlayTick.intValue++; miniGuide.value = true; playerCategories.value = false; qualityMenu.value = false; advancedMenu.value = false }
            // Right leaves for the guide route and does not touch the overlay.
            Key.DirectionRight -> { okStage.intValue = 0; nav.navigate("guide") }
            // Menu and Info each open their own menu and close the rest, so at most one panel is
            // open.
            Key.Menu -> { okStage.intValue = 0; overlay.value = true; overlayTick.intValue++; miniGuide.value = false; playerCategories.value = false; advancedMenu.value = false; qualityMenu.value = true }
            Key.Info -> { okStage.intValue = 0; overlay.value = true; overlayTick.intValue++; miniGuide.value = false; playerCategories.value = false; qualityMenu.value = false; advancedMenu.value = true }
            else -> return false
        }
        // Only the handled keys reach this line, because the else branch already returned false.
        return true
    }
}
