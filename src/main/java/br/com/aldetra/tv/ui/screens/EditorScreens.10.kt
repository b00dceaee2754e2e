package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope

internal fun mergeSearchState(): MutableState<String> = mutableStateOf("")

private fun mergeSearchText(state: MutableState<String>): String = state.value

internal fun mergeFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun mergeFlagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setMergeFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/**
 * True for every channel except the one whose id equals the given value.
 */
internal fun isOtherChannel(query: String, it: CanonicalChannelEntity) = it.id != query

/**
 * A blank query matches every channel; otherwise the match is a case-insensitive substring.
 */
internal fun matchesChannelQuery(query: String, it: CanonicalChannelEntity) =
    query.isBlank() || it.displayName.contains(query, ignoreCase = true)

// Names starting with the query sort first.
internal fun channelMatchRank(query: String, it: CanonicalChannelEntity): Comparable<*> =
    if (query.isNotBlank() && it.displayName.startsWith(query, ignoreCase = true)) 0 else 1

/**
 * Lowercased so that "abc" and "ABC" sort together after the match rank.
 */
internal fun channelNameSortKey(it: CanonicalChannelEntity): Comparable<*> =
    it.displayName.lowercase()

internal fun mergeSearchChangedHandler(search: MutableState<String>, it: String) {
    setMergeSearchText(search, it)
}

internal fun channelIdKey(it: CanonicalChannelEntity) = it.id

internal fun mergeChannelsItems(
    channels: List<CanonicalChannelEntity>,
    scope: CoroutineScope,
    model: AppViewModel,
    channelId: String,
    controller: NavHostController,
    lazyColumn: LazyListScope,
) {
    // Keys must be unique in a LazyColumn, so duplicate channel ids would throw; stable keys keep
    // rows matched to channels when the list changes.
    lazyColumn.items(channels.size, key = { index -> channelIdKey(channels[index]) }) { index ->
        mergeChannelItem(channels, index, scope, model, channelId, controller)
    }
}

internal fun navigateBackFromMerge(controller: NavHostController) {
    controller.popBackStack()
}

@Composable
fun VariantMoveScreen(vm: AppViewModel, nav: NavHostController, variantId: Long) {
    val state = vm.live.collectAsStateWithLifecycle()
    // Keyed on variantId so the lookup reruns when the id changes; the value stays null until the
    // DAO call returns.
    val variant = produceState<ChannelVariantEntity?>(null, variantId) {
        value = vm.container.database.liveDao().variantById(variantId)
    }
    val scope = rememberCoroutineScope()
    // produceState starts at null, so this returns early with LoadingState while there is nothing
    // to show.
    val item = variantMoveEntity(variant) ?: return LoadingState()

    Column(modifier = Modifier.fillMaxSize().padding(30.dp)) {
        Text("Mover variante", style = MaterialTheme.typography.headlineLarge)
        Text(item.sourceName, color = AppColors.textSecondary)
        Spacer(Modifier.height(14.dp))
        // weight(1f) gives the list only the height left over, keeping the Cancel button on
        // screen.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            variantMoveListContent(state, item, scope, vm, nav, this)
        }
        FocusButton(text = "Cancelar", onClick = { popVariantMoveBackStack(nav) })
    }
}
