package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvListItem
import kotlin.Pair

// Home list row of one channel, showing its current programme.
@Composable
private fun HomeChannelListRow(
    model: AppViewModel,
    entity: CanonicalChannelEntity,
    title: String,
    logoUrl: String,
    channelNumber: Int?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Keyed on entity.id so the lookup restarts when a recycled row shows another channel;
    // starting at null to null lets the row draw before the lookup returns.
    val epg by produceState<Pair<EpgProgramEntity?, EpgProgramEntity?>>(initialValue = null to null, entity.id) {
        value = model.container.library.currentAndNext(entity.id)
    }
    // Only the current programme is shown; the fallback text also appears while the lookup is
    // still running.
    val now = epg.first?.title?.let { "Agora: $it" } ?: "Sem programação no momento"
    TvListItem(
        title = title,
        subtitle = now,
        logoUrl = logoUrl,
        modifier = Modifier.fillMaxWidth(),
        height = 92.dp,
        metaText = channelNumber?.let { "Canal $it" },
        onClick = onClick,
        onLongClick = onLongClick,
    )
}
