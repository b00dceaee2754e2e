package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date

// Time range and description of the program selected in a guide row.
@Composable
private fun guideRowSchedule(timeFormat: SimpleDateFormat, program: EpgProgramEntity) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Start and end are UTC epoch millis, both shown through the same formatter.
        Text(
            text = "${timeFormat.format(Date(program.startUtcMillis))}–${timeFormat.format(Date(program.endUtcMillis))}",
            color = AppColors.primary,
        )
        Spacer(Modifier.height(8.dp))
        // Null or blank descriptions show the placeholder text.
        Text(text = program.description?.takeIf { it.isNotBlank() } ?: "Sem descrição disponível.")
    }
}

// Clears the selected program before opening the channel.
@Composable
private fun guideRowWatchButton(onClick: () -> Unit, selectedProgram: MutableState<EpgProgramEntity?>) {
    // Keyed on onClick so a new callback rebuilds the lambda instead of an old one still being
    // invoked.
    val onWatch = remember(onClick) {
        {
            // The selection is cleared before opening the channel, so the program details are
            // dismissed first.
            selectedProgram.value = null
            onClick()
        }
    }
    FocusButton("Assistir canal", onWatch)
}

@Composable
private fun guideRowCloseButton(selectedProgram: MutableState<EpgProgramEntity?>) {
    val onClose = remember { { selectedProgram.value = null } }
    FocusButton("Fechar", onClose)
}

// Releases the player when the live player screen leaves the composition.
private fun DisposableEffectScope.livePlayerDispose(controller: SmartPlayerController): DisposableEffectResult =
    onDispose { controller.release() }

/**
 * Float division, so a position of 30000 over a duration of 120000 gives 0.25 rather than
 * truncating to 0.
 */
private fun playerOverlayRatio(progress: Long, duration: Long): Float = progress.toFloat() / duration
