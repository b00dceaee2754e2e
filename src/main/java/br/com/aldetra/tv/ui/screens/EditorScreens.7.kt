package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope

// Body of the variant editor panel: its rows of buttons, the region dropdown and
// the line with the observed stream values.
@Composable
fun ColumnScope.variantEditorContent(
    entity: ChannelVariantEntity,
    scope: CoroutineScope,
    model: AppViewModel,
    regionMenuExpanded: MutableState<Boolean>,
    controller: NavHostController,
    showMoveAction: Boolean
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text the remaining width, so the enable toggle stays at the row's
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(entity.sourceName, color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            // A null region reads "nacional" here but "Auto" on the region button below.
            Text("ID ${entity.streamId} · ${entity.resolutionClass} · ${entity.codec} · ${entity.region ?: "nacional"} · saúde ${entity.healthScore}", color = AppColors.textSecondary)
        }
        FocusButton(if (entity.isEnabled) "Ativa" else "Desativada", { toggleVariantEnabled(scope, model, entity) }, active = entity.isEnabled)
    }
    Spacer(Modifier.height(10.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        FocusButton("Qualidade: ${entity.resolutionClass}", { onQualityClick(scope, model, entity) })
        FocusButton("Codec: ${entity.codec}", { onCodecClick(scope, model, entity) })
        // Putting the dropdown in the same Box as the region button makes the menu open anchored
        // to that button.
        Box(contentAlignment = Alignment.TopStart) {
            FocusButton("Região: ${entity.region ?: "Auto"}", { onRegionClick(regionMenuExpanded) })
            // The caller owns the open/closed state in regionMenuExpanded. The button opens it and
            // a dismiss closes it, so the state survives recomposition.
            DropdownMenu(
                expanded = variantEditorMenuOpen(regionMenuExpanded),
                onDismissRequest = { closeVariantMenu(regionMenuExpanded) },
                containerColor = AppColors.surfaceRaised
            ) {
                variantEditorMenuItems(scope, model, entity, regionMenuExpanded)
            }
        }
        FocusButton("Prioridade −", { decreasePriority(scope, model, entity) })
        FocusButton("Prioridade +", { increasePriority(scope, model, entity) })
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        FocusButton(if (entity.isPrimary) "Principal ✓" else "Marcar principal", { togglePrimary(scope, model, entity) }, active = entity.isPrimary)
        FocusButton(if (entity.isBackup) "Backup ✓" else "Marcar backup", { toggleBackup(scope, model, entity) }, active = entity.isBackup)
        FocusButton("Testar stream", { testStream(controller, entity) })
        // The move action appears only when the caller passes showMoveAction.
        if (showMoveAction) FocusButton("Mover variante", { moveVariant(controller, entity) })
    }
    // The whole observed line depends only on observedWidth being non-null. When codec, fps or
    // bitrate are missing, they show "?" instead.
    if (entity.observedWidth != null) {
        Spacer(Modifier.height(8.dp))
        Text(
            "Observado: ${entity.observedWidth}×${entity.observedHeight} · ${entity.observedCodec ?: "codec ?"} · ${entity.observedFps ?: "?"} fps · ${entity.observedBitrate ?: "?"} bps",
            color = AppColors.textSecondary,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
