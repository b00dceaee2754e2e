/*
 * Draws one watch-history card for a lazy row index, using the entity at that index and a fixed
 * card width. For live entries, the poster comes from a fallback chain built from the per-channel
 * customizations and two channel lists held in Compose State. Reading those states during
 * composition makes the card recompose when either list changes. Clicking the card chooses a
 * player route from the entry's type string.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.WatchHistoryEntity
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.TvCard

internal class WatchHistoryRowItem(
    private val items: List<WatchHistoryEntity>,
    private val customById: Map<String, ChannelCustomizationEntity>,
    private val liveCard: Dp,
    private val nav: NavHostController,
    private val myTvMembership: List<String>,
    private val myTvKey: String,
    private val virtualMyTvChannels: State<List<CanonicalChannelEntity>>,
    private val live: State<List<CanonicalChannelEntity>>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val h = items[index]
        TvCard(
            title = h.title,
            subtitle = h.type,
            // Live channels: custom logo, then virtual My TV logo, then live channel logo, then history image
            posterUrl = if (h.type == "LIVE") {
                // The first non-null value wins. Each channel-list lookup scans its list for the
                // first channel whose id equals the history itemId.
                customById[h.itemId]?.customLogoUrl
                    ?: virtualMyTvChannels.value.firstOrNull { it.id == h.itemId }?.logoUrl
                    ?: live.value.firstOrNull { it.id == h.itemId }?.logoUrl
                    ?: h.imageUrl
            } else {
                // Non-live entries use only the image stored in history, with no lookups.
                h.imageUrl
            },
            onClick = {
                when (h.type) {
                    "LIVE" ->
                        nav.navigate(Routes.player(h.itemId, if (h.itemId in myTvMembership) myTvKey else null))
                    "VOD" -> nav.navigate(Routes.vodPlayer(h.itemId))
                    "EPISODE" -> nav.navigate(Routes.episodePlayer(h.itemId))
                }
            },
            modifier = Modifier.width(liveCard),
        )
    }
}
