package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvListItem

private fun LazyListScope.miniGuideItems(
    list: List<CanonicalChannelEntity>,
    model: AppViewModel,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onLeft: () -> Unit,
    selectedIndex: Int,
    requester: FocusRequester
) {
    // Item keys must be unique, so channel ids may not repeat. Only the row at selectedIndex
    // carries the focus requester.
    itemsIndexed(list, key = { _, item -> item.id }) { index, channel ->
        MiniGuideRow(
            model = model,
            entity = channel,
            isCurrent = channel.id == selectedId,
            onSelect = onSelect,
            onLeft = onLeft,
            modifier = if (index == selectedIndex) Modifier.focusRequester(requester) else Modifier
        )
    }
}

@Composable
private fun MiniGuideRow(
    model: AppViewModel,
    entity: CanonicalChannelEntity,
    isCurrent: Boolean,
    onSelect: (String) -> Unit,
    onLeft: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Starts as (null, null), showing the fallback subtitle until the lookup returns, and reloads
    // when the channel id changes.
    val nowNext by produceState(Pair<EpgProgramEntity?, EpgProgramEntity?>(null, null), entity.id) {
        value = model.container.library.currentAndNext(entity.id)
    }
    TvListItem(
        title = entity.displayName,
        subtitle = nowNext.first?.title?.let { "Agora: $it" } ?: "Sem programação no momento",
        logoUrl = entity.logoUrl,
        modifier = modifier.fillMaxWidth(),
        height = 74.dp,
        status = if (isCurrent) "ATUAL" else null,
        onDpadLeft = onLeft,
        enabled = true,
        onClick = { onSelect(entity.id) }
    )
}

@Composable
private fun BoxScope.PlayerCategoryDrawer(
    options: List<PlayerCategoryOption>,
    selectedKey: String?,
    onSelect: (String) -> Unit,
    onRight: () -> Unit,
    onClose: () -> Unit
) {
    // A null or unknown key falls back to the first option, so the drawer always has a row to
    // focus.
    val selectedIndex = options.indexOfFirst { it.key == selectedKey }.takeIf { it >= 0 } ?: 0
    // A new requester is made when the size or selection changes, so focus targets the row now at
    // selectedIndex.
    val requester = remember(options.size, selectedKey) { FocusRequester() }
    // Clamped into 0..size-1; an empty list gives 0.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex.coerceAtMost((options.size - 1).coerceAtLeast(0)))
    LaunchedEffect(options, selectedKey) {
        // With no options, coerceIn(0, -1) would throw, so scrolling and focusing are skipped.
        if (options.isEmpty()) return@LaunchedEffect
        listState.scrollToItem(selectedIndex.coerceIn(0, options.lastIndex))
        // Wait one frame so the scrolled item is laid out before focusing it.
        withFrameNanos { }
        // requestFocus can throw if the requester is not attached to a composed row; the failure
        // is ignored and the drawer still opens.
        runCatching { requester.requestFocus() }
    }
    Surface(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .fillMaxHeight()
            .width(330.dp)
            .padding(20.dp)
            .focusGroup(),
        shape = MaterialTheme.shapes.large,
        color = Color.Black.copy(alpha = 0.94f)
    ) {
        PlayerCategoryDrawerContent(
            listState = listState,
            options = options,
            onSelect = onSelect,
            selectedIndex = selectedIndex,
            requester = requester,
            selectedKey = selectedKey,
            onRight = onRight,
            onClose = onClose
        )
    }
}
