package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvTextField
import kotlinx.coroutines.CoroutineScope

private fun hideSheetShowPin(sheet: MutableState<Boolean>, pinSheet: MutableState<Boolean>) { sheet.value = false; pinSheet.value = true }

private fun hideSheet(sheet: MutableState<Boolean>) { sheet.value = false }

/**
 * Stores the typed PIN first, then closes the PIN sheet and reopens the main sheet.
 */
private fun submitChannelPin(pinInput: MutableState<String>, pinSheet: MutableState<Boolean>, sheet: MutableState<Boolean>, text: String) { pinInput.value = text; pinSheet.value = false; sheet.value = true }

private fun swapPinAndSheet(pinSheet: MutableState<Boolean>, sheet: MutableState<Boolean>) { pinSheet.value = false; sheet.value = true }

private fun hidePinSheet(pinSheet: MutableState<Boolean>) { pinSheet.value = false }

private fun hideAutoShowVariant(autoFlag: MutableState<Boolean>, variantOpen: MutableState<Boolean>) { autoFlag.value = false; variantOpen.value = true }

private fun selectIndex(index: MutableIntState, value: Int) { index.intValue = value }

private fun hideVariant(variantOpen: MutableState<Boolean>) { variantOpen.value = false }

private fun hideAutoFlag(autoFlag: MutableState<Boolean>) { autoFlag.value = false }

private fun hidePinRequired(pinRequired: MutableState<Boolean>) { pinRequired.value = false }

@Composable
private fun LivePlayerPinContent(pinInput: MutableState<String>, pinError: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Digite o PIN para assistir.")
        Spacer(Modifier.height(8.dp))
        TvTextField(
            pinInput(pinInput),
            // Only digits are kept, at most 8 of them.
            { setPinInput(pinInput, it.filter { c -> c.isDigit() }.take(8)); setPinError(pinError, false) },
            if (pinError(pinError)) "PIN incorreto" else "PIN",
            Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation()
        )
    }
}

@Composable
private fun UnlockButton(
    model: AppViewModel,
    pinInput: MutableState<String>,
    blockedState: MutableState<List<String>>,
    blocked: SnapshotStateList<String>,
    pending: MutableState<PendingLiveAction>,
    pinRequired: MutableState<Boolean>,
    pinError: MutableState<Boolean>,
    controller: SmartPlayerController
) {
    // Enabled only once at least 4 digits are entered. The field caps input at 8 digits, so valid
    // PINs here are 4 to 8 digits long.
    FocusButton("Desbloquear", {
        if (model.container.pinManager.verify(pinInput(pinInput))) {
            // Newly unlocked ids are merged into the blocked list without duplicates; ids already
            // present are left as they are.
            blockedChannels(blockedState).forEach { if (!blocked.contains(it)) blocked.add(it) }
            // The pending action is read before it is cleared on the next lines; reading it
            // afterwards would always yield null and the unlocked action would never run.
            val action = pendingAction(pending)
            setPinRequired(pinRequired, false)
            setPendingAction(pending, null)
            setBlockedChannels(blockedState, emptyList())
            setPinInput(pinInput, "")
            setPinError(pinError, false)
            // Runs last, so the action starts with the PIN prompt closed, the pending slot empty
            // and the input reset.
            action?.let { pending -> executePendingAction(controller, pending) }
        } else {
            // A wrong PIN keeps the typed input and shows the error label until the next edit
            // clears it.
            setPinError(pinError, true)
        }
    }, enabled = pinInput(pinInput).length >= 4)
}

@Composable
private fun CancelButton(pinRequired: MutableState<Boolean>) {
    FocusButton("Cancelar", { setPinRequired(pinRequired, false) })
}

private fun autoPlayChannel(
    fallbackId: String,
    autoFlag: MutableState<Boolean>,
    playerState: State<SmartPlayerState>,
    scope: CoroutineScope,
    model: AppViewModel,
    pending: MutableState<PendingLiveAction>,
    blocked: SnapshotStateList<String>,
    pinRequired: MutableState<Boolean>,
    pinError: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    retryFlag: MutableState<Boolean>,
    closeFlag: MutableState<Boolean>,
    controller: SmartPlayerController,
    quality: QualityPreference
) {
    // The flag is cleared before the request, so it is already off even if the request stops at a
    // PIN prompt.
    setAutoPlaying(autoFlag, false)
    // Uses the channel the player is currently on, and falls back to fallbackId only when the
    // player has no logical channel id.
    requestLiveAction(scope, model, pending, blocked, pinRequired, pinError, busy, retryFlag, closeFlag, controller, PendingLiveAction.Auto(currentPlayerState(playerState).logicalChannelId ?: fallbackId, quality))
}

private fun autoPlayDefault(
    fallbackId: String,
    autoFlag: MutableState<Boolean>,
    playerState: State<SmartPlayerState>,
    scope: CoroutineScope,
    model: AppViewModel,
    pending: MutableState<PendingLiveAction>,
    blocked: SnapshotStateList<String>,
    pinRequired: MutableState<Boolean>,
    pinError: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    retryFlag: MutableState<Boolean>,
    closeFlag: MutableState<Boolean>,
    controller: SmartPlayerController
) {
    setAutoFlag(autoFlag, false)
    requestLiveAction(scope, model, pending, blocked, pinRequired, pinError, busy, retryFlag, closeFlag, controller, PendingLiveAction.Auto(currentPlayerState(playerState).logicalChannelId ?: fallbackId))
}

private fun playVariant(
    fallbackId: String,
    autoFlag: MutableState<Boolean>,
    playerState: State<SmartPlayerState>,
    scope: CoroutineScope,
    model: AppViewModel,
    pending: MutableState<PendingLiveAction>,
    blocked: SnapshotStateList<String>,
    pinRequired: MutableState<Boolean>,
    pinError: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    retryFlag: MutableState<Boolean>,
    closeFlag: MutableState<Boolean>,
    controller: SmartPlayerController,
    variantId: Long
) {
    setAutoFlag(autoFlag, false)
    // Same fallback as the other auto-play paths, with the chosen variant id attached.
    requestLiveAction(scope, model, pending, blocked, pinRequired, pinError, busy, retryFlag, closeFlag, controller, PendingLiveAction.Variant(currentPlayerState(playerState).logicalChannelId ?: fallbackId, variantId))
}
