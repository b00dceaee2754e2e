package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

@Composable

fun playerOverlayLabel(entity: ChannelVariantEntity) {
    Text(
        "${entity.resolutionClass} · ${entity.codec}",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = AppColors.textPrimary,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Uses the same 90/70/40 thresholds as healthColor, so label and color always agree. For example,
 * 89 gives "Boa", and anything below 40, including negative scores, gives "Indisponível".
 */
private fun healthLabel(score: Int): String {
    return when {
        score >= 90 -> "Excelente"
        score >= 70 -> "Boa"
        score >= 40 -> "Instável"
        else -> "Indisponível"
    }
}

/**
 * Keep these thresholds in step with healthLabel.
 */
private fun healthColor(score: Int): Color {
    return when {
        score >= 90 -> AppColors.success
        score >= 70 -> AppColors.primary
        score >= 40 -> AppColors.warning
        else -> AppColors.error
    }
}

@Composable
private fun MiniGuide(
    model: AppViewModel,
    channels: List<CanonicalChannelEntity>,
    currentId: String,
    onSelect: (String) -> Unit,
    onCategories: () -> Unit,
    onClose: () -> Unit,
) {
    val requester = remember { FocusRequester() }
    // Index 0 is also a valid starting position for an empty list, since the initial index is
    // clamped to at least 0.
    val currentIndex = remember(channels, currentId) {
        // An id not found in the list, or an empty list, falls back to index 0.
        channels.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: 0
    }
    // Inicia já perto do canal atual.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = currentIndex.coerceAtMost((channels.size - 1).coerceAtLeast(0)),
    )

    // Keyed on both channels and currentId, so the list scrolls back and refocuses whenever either
    // changes.
    LaunchedEffect(channels, currentId) {
        // With no channels, lastIndex is -1 and coerceIn(0, -1) below would throw, so focus is
        // left alone.
        if (channels.isEmpty()) return@LaunchedEffect
        val target = currentIndex.coerceIn(0, channels.lastIndex)
        // Garante que o item do canal atual esteja composto antes de solicitar foco.
        listState.scrollToItem(target)
        // Suspends until the next frame, so the layout from the scroll is done before focus is
        // requested.
        withFrameNanos {}
        requester.requestFocus()
    }

    Surface(
        modifier = Modifier
            .fillMaxHeight()
            .width(620.dp)
            .padding(20.dp)
            // O painel é um único grupo de foco.
            .focusGroup(),
        shape = MaterialTheme.shapes.large,
        color = Color.Black.copy(alpha = 0.88f),
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("Mini guia", style = MaterialTheme.typography.headlineSmall)
                FocusButton("Fechar", onClose)
            }
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                miniGuideItems(
                    channels = channels,
                    model = model,
                    currentId = currentId,
                    onSelect = onSelect,
                    onCategories = onCategories,
                    targetIndex = currentIndex,
                    requester = requester,
                    scope = this,
                )
            }
        }
    }
}
