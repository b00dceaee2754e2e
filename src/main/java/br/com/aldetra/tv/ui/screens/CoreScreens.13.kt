package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.database.WatchHistoryEntity
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.Routes
import kotlin.math.max

private fun NavHostController.navigateToLive() = navigate("live")

private fun NavHostController.navigateToGuide() = navigate("guide")

private fun NavHostController.navigateToSearch() = navigate("search")

// Most recent watch history entries, keyed by their history id.
private fun LazyListScope.buildWatchHistoryRow(
    historyState: State<List<WatchHistoryEntity>>,
    progressByContentKey: Map<String, WatchHistoryEntity>,
    itemWidth: Float,
    navController: NavHostController,
    servers: List<ServerProfileEntity>,
    activeServerId: String,
    channelsState: State<List<CanonicalChannelEntity>>,
    favoriteChannelsState: State<List<CanonicalChannelEntity>>,
) {
    // Shows at most 12 entries. Lazy lists reject duplicate keys, so history ids must be unique
    // within this list.
    items(
        items = historyState.homeWatchHistoryRecent().take(12),
        key = { it.id },
    ) { item ->
        SCard(
            modifier = Modifier
                .width(itemWidth.dp)
                .padding(8.dp)
                .tvFocusAnimation(MaterialTheme.shapes.large, scaleOnFocus = 1.02f),
            shape = MaterialTheme.shapes.large,
            onClick = {
                playRecentHistory(
                    item = item,
                    navController = navController,
                    activeServerId = activeServerId,
                    channels = channelsState.homeChannels(),
                    favoriteChannels = favoriteChannelsState.homeFavoriteChannels(),
                )
            },
        ) {
            Column(Modifier.padding(14.dp)) {
                // Progress is looked up by the identity key built with a null argument. With no
                // matching entry, no progress bar is drawn.
                val progress = progressByContentKey[item.watchHistoryIdentityKey(null)]
                MaterialPosterImage(
                    item.thumbnailPath?.takeIf { it.isNotBlank() },
                    item.title,
                    fallbackIcon = Icons.Rounded.History,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(MaterialTheme.shapes.medium)
                        .padding(bottom = 8.dp),
                )
                Text(watchHistoryBadge(item), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(4.dp))
                Text(item.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                progress?.let {
                    // Floor the duration at 1 ms so a zero or negative duration cannot divide by
                    // zero. With 30000 ms watched of 120000 ms the bar reads 0.25.
                    val total = max(it.durationMs, 1L)
                    LinearProgressIndicator(
                        progress = { it.progressMs.toFloat() / total.toFloat() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp)
                            .height(4.dp)
                            .clip(MaterialTheme.shapes.small),
                    )
                }
            }
        }
    }
}

/**
 * The channel lists are read when the card is clicked, not when it is composed, so the lookup uses
 * their current contents.
 */
private fun playRecentHistory(
    item: WatchHistoryEntity,
    navController: NavHostController,
    activeServerId: String,
    channels: List<CanonicalChannelEntity>,
    favoriteChannels: List<CanonicalChannelEntity>,
) {
    // Only these three content types navigate. Any other type, or a null content id, makes the
    // click do nothing.
    when (item.contentType) {
        "VodItem" -> item.contentId?.let { navController.navigate(Routes.details("vod", it)) }
        "SeriesItem" -> item.contentId?.let { navController.navigate(Routes.details("series", it)) }
        "CanonicalChannel" -> item.contentId?.let { id ->
            val channel = (channels + favoriteChannels).firstOrNull { it.id == id }
            // Playback uses the currently active server id, not any server recorded with the
            // history entry.
            if (channel != null) navController.navigateToPlayer(channel, activeServerId)
        }
    }
}

/**
 * The player route carries both the channel id and the server id, so playback is tied to the
 * server passed in.
 */
private fun NavHostController.navigateToPlayer(channel: CanonicalChannelEntity, serverId: String) =
    navigate(Routes.player(channel.id, serverId))

private fun NavHostController.navigateToChannelEditor(channel: CanonicalChannelEntity) =
    navigate(Routes.channelEditor(channel.id))

private fun NavHostController.navigateToLiveFromMore() = navigate("live")

private fun LazyListScope.buildVodRow(
    itemsState: List<VodItemEntity>,
    itemWidth: Float,
    itemHeight: Float,
    navController: NavHostController,
) {
    // Shows at most 18 items, keyed by id, so ids must be unique within the list.
    items(
        items = itemsState.take(18),
        key = { it.id },
    ) { item ->
        Box(Modifier.width(itemWidth.dp).padding(6.dp)) {
            ContentCard(
                title = item.title,
                imageUrl = item.safeImageUrl(),
                width = itemWidth.dp,
                height = itemHeight.dp,
                onClick = { navController.navigate(Routes.details("vod", item.id)) },
            )
        }
    }
}

private fun LazyListScope.buildSeriesRow(
    seriesState: List<SeriesItemEntity>,
    itemWidth: Float,
    itemHeight: Float,
    navController: NavHostController,
) {
    // Shows at most 18 series, keyed by id, so ids must be unique within the list.
    items(
        items = seriesState.take(18),
        key = { it.id },
    ) { item ->
        Box(Modifier.width(itemWidth.dp).padding(6.dp)) {
            ContentCard(
                title = item.title,
                imageUrl = item.safeImageUrl(),
                width = itemWidth.dp,
                height = itemHeight.dp,
                onClick = { navController.navigate(Routes.details("series", item.id)) },
            )
        }
    }
}

private fun State<List<ServerProfileEntity>>.bootstrapServers() = value

private fun State<List<UserProfileEntity>>.bootstrapUsers() = value

private fun State<List<UserProfileEntity>>.profileSelectUsers() = value

private fun State<List<ServerProfileEntity>>.serverListServers() = value

private fun State<OperationState>.serverListOperation() = value

private fun MutableState<ServerProfileEntity?>.setServerListSelected(server: ServerProfileEntity) {
    value = server
}

private fun MutableState<String>.setServerListPriority(text: String) {
    // Assigning to the delegated local writes straight into this MutableState's value.
    var server by this
    server = text
}

private fun MutableState<String>.setServerListManualEpg(text: String) {
    var server by this
    server = text
}

private fun MutableState<String>.setServerListGroupId(text: String) {
    var server by this
    server = text
}

private fun MutableState<String>.setServerListLabel(text: String) {
    var server by this
    server = text
}

private fun State<OperationState>.syncOperation() = value

private fun State<Pair<EpgProgramEntity?, EpgProgramEntity?>>.homeChannelEpgPair() =
    value

private fun State<List<CanonicalChannelEntity>>.homeChannels() =
    value

private fun State<List<CanonicalChannelEntity>>.homeFavoriteChannels() =
    value

private fun State<List<VodItemEntity>>.homeVodItems() =
    value

private fun State<List<SeriesItemEntity>>.homeSeriesItems() =
    value

private fun State<List<WatchHistoryEntity>>.homeWatchHistory() =
    value

private fun State<List<CustomCategoryEntity>>.homeCustomCategories() =
    value

private fun State<List<ChannelCustomizationEntity>>.homeChannelCustomizations() =
    value

private fun State<List<CategoryCustomizationEntity>>.homeCategoryCustomizations() =
    value

private fun State<TechnicalSettings>.homeTechnicalSettings() =
    value

private fun State<ServerProfileEntity?>.homeServerProfile() =
    value

private fun State<List<String>>.homeStringList1() =
    value

private fun State<List<String>>.homeStringList2() =
    value

private fun State<List<String>>.homeStringList3() =
    value

private fun State<List<String>>.homeStringList4() =
    value

private fun State<List<String>>.homeStringList5() =
    value

/**
 * Returns the list as it is, with no sorting or limit. The row applies its own cap of 12.
 */
private fun State<List<WatchHistoryEntity>>.homeWatchHistoryRecent() =
    value
