package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvListItem

// Channel list rows that show the current program title, fetched with produceState, as a subtitle.
@Composable
private fun SearchChannelListRow(model: AppViewModel,entity: CanonicalChannelEntity,badge: String? = null,onFocused: (() -> Unit)? = null,onLongClick: (() -> Unit)? = null,onClick: () -> Unit) {
    // Keyed on entity.id, so a recycled row restarts the lookup for its new channel instead of
    // showing the previous channel's program; until it returns, both slots are null.
    val info = produceState<Pair<EpgProgramEntity?, EpgProgramEntity?>>(initialValue = null to null, entity.id) {
        value = model.container.library.currentAndNext(entity.id)
    }.value
    // A null current program or a null title both fall back to the placeholder subtitle.
    TvListItem(
        title = entity.displayName,
        subtitle = info.first?.title?.let { "Agora: $it" } ?: "Sem programação no momento",
        imageUrl = entity.logoUrl,
        modifier = Modifier.fillMaxWidth(),
        imageWidth = 92.dp,
        trailingText = badge,
        onFocus = onFocused,
        onClick = onClick,
        onLongClick = onLongClick
    )
}
/**
 * Favorite row: like the search row but without badge or long-press action.
 */
@Composable
private fun FavoriteChannelListRow(model: AppViewModel,entity: CanonicalChannelEntity,onFocused: (() -> Unit)? = null,onClick: () -> Unit) {
    // Same keyed lookup as the search row; only the current program (first) is shown, the next one
    // is fetched but unused here.
    val info = produceState<Pair<EpgProgramEntity?, EpgProgramEntity?>>(initialValue = null to null, entity.id) {
        value = model.container.library.currentAndNext(entity.id)
    }.value
    TvListItem(
        title = entity.displayName,
        subtitle = info.first?.title?.let { "Agora: $it" } ?: "Sem programação no momento",
        imageUrl = entity.logoUrl,
        modifier = Modifier.fillMaxWidth(),
        imageWidth = 92.dp,
        onFocus = onFocused,
        onClick = onClick
    )
}
