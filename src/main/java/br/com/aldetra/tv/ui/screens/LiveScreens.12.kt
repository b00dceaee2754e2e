package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

@Composable
private fun qualityMenuContent(
    selectedMessage: String?,
    available: List<QualityPreference>,
    onOpenAdvanced: () -> Unit,
    onSelect: (QualityPreference) -> Unit,
    firstFocus: FocusRequester,
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Qualidade", style = MaterialTheme.typography.headlineSmall)
        if (selectedMessage != null) Text(selectedMessage, color = AppColors.textSecondary)
        // Only the first option carries firstFocus; with an empty list, no button holds it.
        available.forEachIndexed { index, option ->
            FocusButton(
                text = option.name.replace("UHD4K", "4K"),
                onClick = remember(onSelect, option.ordinal) { { onSelect(option) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (index == 0) Modifier.focusRequester(firstFocus) else Modifier),
            )
        }
        FocusButton("Áudio, legendas e vídeo", onClick = onOpenAdvanced, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun BoxScope.AdvancedPlayerMenu(
    controller: SmartPlayerController,
    resizeMode: Int,
    onResizeModeChanged: (Int) -> Unit,
    onClose: () -> Unit,
) {
    val player = controller.player
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Waits one frame before focusing the first option.
        withFrameNanos { }
        // The frame lets the Surface content, which receives firstFocus, compose first;
        // requestFocus on a requester not yet attached to a node throws.
        firstFocus.requestFocus()
    }
    Surface(
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .fillMaxHeight()
            .width(520.dp)
            .padding(22.dp)
            .focusGroup(),
        shape = MaterialTheme.shapes.large,
        color = Color.Black.copy(alpha = 0.92f),
    ) {
        advancedPlayerMenuContent(player, onClose, onResizeModeChanged, firstFocus)
    }
}
