package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvListItem

// Draws one row of the live channel list, showing the programme currently airing on the channel.
@Composable
fun LiveChannelListRow(
    vm: AppViewModel,
    channel: CanonicalChannelEntity,
    title: String,
    logoUrl: String?,
    channelNumber: Int?,
    focusRequester: FocusRequester? = null,
    onFocused: (() -> Unit)? = null,
    onLeft: (() -> Unit)? = null,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // Current and next programme, loaded again whenever the channel changes.
    val epg by produceState<Pair<EpgProgramEntity?, EpgProgramEntity?>>(initialValue = null to null, key1 = channel.id) {
        // The lookup runs in a coroutine tied to channel.id, so recompositions for the same
        // channel never query again, and a new id cancels and restarts it.
        value = vm.container.library.currentAndNext(channel.id)
    }
    // Until the lookup finishes, the initial null pair applies, so rows briefly show the fallback
    // text even when a programme is airing.
    val subtitle = epg.first?.title?.let { "Agora: $it" } ?: "Sem programação no momento"
    TvListItem(
        title = title,
        subtitle = subtitle,
        logoUrl = logoUrl,
        modifier = Modifier.fillMaxWidth(),
        height = 92.dp,
        metaLeft = channelNumber?.let { "Canal $it" },
        focusRequester = focusRequester,
        onFocused = onFocused,
        onLeft = onLeft,
        onClick = onClick,
        onLongClick = onLongClick
    )
}
