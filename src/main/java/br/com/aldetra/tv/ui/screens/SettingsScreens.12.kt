package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.ParentalActionButton
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.launch

// Row showing whether a source is locked by PIN, with a PIN-guarded button that toggles the lock.
@Composable
private fun ParentalBlockRow(
    title: String,
    sourceId: String?,
    sourceName: String,
    sourceUrl: String,
    blocked: MutableState<Boolean>,
    model: AppViewModel,
    canToggle: Boolean,
    pinVerified: Boolean,
    onPinPrompt: () -> Unit,
) {
    // This scope is tied to the row's composition, so leaving the screen cancels a toggle that is
    // still running.
    val scope = rememberCoroutineScope()

    TvPanel {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                // Reading blocked.value here makes the label and its colour recompose once the
                // toggle completes.
                Text(
                    if (blocked.value) "Bloqueado por PIN" else "Liberado",
                    color = if (blocked.value) AppColors.warning else AppColors.textSecondary,
                )
            }
            // The button is disabled when canToggle is false or there is no source id. The null
            // check inside the action is a second guard.
            ParentalActionButton(
                if (blocked.value) "Desbloquear" else "Bloquear",
                model.container.pinManager,
                {
                    // Nothing to toggle without a source id
                    if (sourceId != null) {
                        scope.launch {
                            // Save the new state first, then flip the local flag. If
                            // setSourceBlocked throws, the next line is skipped and the label
                            // keeps matching the stored value.
                            model.setSourceBlocked(sourceId, sourceName, sourceUrl, !blocked.value)
                            blocked.value = !blocked.value
                        }
                    }
                },
                canToggle && sourceId != null,
                pinVerified,
                onPinPrompt,
            )
        }
    }
}
