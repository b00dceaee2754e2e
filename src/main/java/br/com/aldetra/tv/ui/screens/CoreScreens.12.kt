package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.TvPanel

@Composable
fun HomeScreen(controller: NavHostController, model: AppViewModel) {
    val channels by model.channels.collectAsStateWithLifecycle(initialValue = emptyList<CanonicalChannelEntity>())
    val customizations by model.customizations.collectAsStateWithLifecycle(initialValue = emptyList<ChannelCustomizationEntity>())
    // If several customizations share a channelId, associateBy keeps the last one in the list.
    val customizationMap = remember(customizations) { customizations.associateBy { it.channelId } }
    val lastChannel by model.lastChannel.collectAsStateWithLifecycle(initialValue = null)
    val favoriteIds by model.favoriteIds.collectAsStateWithLifecycle(initialValue = emptySet<String>())
    val watchlistIds by model.watchlistIds.collectAsStateWithLifecycle(initialValue = emptySet<String>())
    
    val liveChannels = remember(channels) { channels.filter { it.type == MediaType.LIVE && !it.isAdult } }
    // Reads of channels and lastChannel inside derivedStateOf are tracked, so the list is
    // recomputed only when either value changes, even though remember has no keys.
    val continueChannels by remember { derivedStateOf { homeScreenContinueItems(channels = channels, lastChannel = lastChannel) } }
    val defaultSourceId = model.defaultSourceIdForNavigation()
    // Movie and series rows are capped at 24 non-adult items each, taken in the order the flow
    // delivers them.
    val movies = remember(channels) { channels.filter { it.type == MediaType.MOVIE && !it.isAdult }.take(24) }
    val series = remember(channels) { channels.filter { it.type == MediaType.SERIES && !it.isAdult }.take(24) }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color(0xFF050608))) {
        // One breakpoint drives all card sizes. At a width of 960dp the cards are 220dp wide for
        // continue, 154x172dp for posters, and 252dp and 172x190dp at 1000dp or more.
        val continueW = if (maxWidth < 1000.dp) 220.dp else 252.dp
        val posterW = if (maxWidth < 1000.dp) 154.dp else 172.dp
        val posterH = if (maxWidth < 1000.dp) 172.dp else 190.dp

        // Horizontal padding uses its own breakpoint at 900dp: 24dp below it, 36dp from it up.
        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (maxWidth < 900.dp) 24.dp else 36.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                FocusButton("Assistir TV", { controller.navigate(Routes.LIVE_TV) })
                FocusButton("Abrir guia", { controller.navigate(Routes.GUIDE) })
                FocusButton("Buscar", { controller.navigate(Routes.SEARCH) })
            }

            // The continue section, title included, is skipped entirely when there is nothing to
            // resume.
            if (continueChannels.isNotEmpty()) {
                SectionTitle("Continuar / recentes")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    continueRowContent(state = continueChannels, customizationMap = customizationMap, cardW = continueW, controller = controller, liveChannels = liveChannels, defaultSourceId = defaultSourceId, favoriteIds = favoriteIds, watchlistIds = watchlistIds)
                }
            }

            SectionTitle("TV ao vivo")
            if (liveChannels.isEmpty()) {
                TvPanel(Modifier.fillMaxWidth()) { Text("Nenhum canal ao vivo sincronizado para os filtros atuais.", color = Color(0xFFC8D0DB)) }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    // At most eight live channels are listed inline; the rest are reached through
                    // the button below.
                    liveChannels.take(8).forEach { channel ->
                        val custom = customizationMap[channel.id]
                        // Each customization field overrides the channel value independently, and
                        // a null field falls back to the synced value.
                        val name = custom?.customName ?: channel.displayName
                        val logo = custom?.customLogoUrl ?: channel.logoUrl
                        val num = custom?.customNumber ?: channel.channelNumber
                        HomeChannelListRow(
                            model = model,
                            entity = channel,
                            customName = name,
                            customLogoUrl = logo,
                            customNumber = num,
                            onClick = { openChannel(controller, channel, defaultSourceId) },
                            onLongClick = { openChannelDetails(controller, channel) }
                        )
                    }
                }
                // The button appears only when something is actually hidden, that is, more than
                // eight live channels.
                if (liveChannels.size > 8) {
                    Spacer(Modifier.height(8.dp))
                    FocusButton("Ver todos os canais", { openAllChannels(controller) })
                }
            }

            SectionTitle("Filmes")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                moviesRowContent(movies = movies, cardW = posterW, cardH = posterH, controller = controller)
            }

            SectionTitle("Séries")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                seriesRowContent(items = series, cardW = posterW, cardH = posterH, controller = controller)
            }
            Spacer(Modifier.height(48.dp))
        }
    }
}

private fun openChannel(controller: NavHostController, entity: CanonicalChannelEntity, ds: String) {
    // Only VOD and MOVIE open the details screen; every other type, SERIES included, goes straight
    // to the player with the same catalogKey and source id.
    if (entity.type == MediaType.VOD || entity.type == MediaType.MOVIE) controller.navigate(Routes.vodDetails(entity.catalogKey, ds))
    else controller.navigate(Routes.tvPlayer(entity.catalogKey, ds))
}

private fun openChannelDetails(controller: NavHostController, entity: CanonicalChannelEntity) {
    controller.navigate(Routes.channelDetails(entity.catalogKey))
}

private fun openAllChannels(controller: NavHostController) {
    controller.navigate(Routes.CHANNELS_ALL)
}

@Composable
private fun HomeChannelListRow(
    model: AppViewModel,
    entity: CanonicalChannelEntity,
    customName: String,
    customLogoUrl: String?,
    customNumber: Int?,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // combinedClickable comes before background, border and padding, so the whole row, padding
    // included, reacts to click and long press.
    @OptIn(ExperimentalFoundationApi::class)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
                onLongClickLabel = "Detalhes do canal"
            )
            .background(AppColors.Panel)
            .border(1.dp, AppColors.Line)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            modifier = Modifier
                .width(72.dp)
                .height(40.dp),
            contentAlignment = Alignment.Center
        ) {
            ChannelLogo(
                logoUrl = customLogoUrl,
                channelName = customName,
                modifier = Modifier.size(width = 68.dp, height = 36.dp),
                cornerRadius = 8.dp
            )
        }
        
        // A null number becomes an empty string, which ifBlank turns into "-".
        Text(
            text = customNumber?.toString().orEmpty().ifBlank { "-" },
            modifier = Modifier.width(58.dp),
            color = Color.White,
            fontWeight = FontWeight.Black
        )
        
        Text(
            text = customName,
            modifier = Modifier.width(280.dp),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            color = Color.White,
            fontWeight = FontWeight.SemiBold
        )
        
        // Blank categories are shown as "Canais" rather than as an empty cell.
        Text(
            text = entity.categoryName.ifBlank { "Canais" },
            modifier = Modifier.width(220.dp),
            color = Color(0xFFC8D0DB),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        
        // The description takes the remaining width after the fixed-width columns and is cut to
        // one line.
        Text(
            text = entity.description.ifBlank { "-" },
            modifier = Modifier.weight(1f),
            color = Color(0xFFC8D0DB),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        
        // Favorites starting as false
        var liked by remember(entity.catalogKey) { mutableStateOf(false) }
        // The like state lives only in this composition and resets to false whenever the row is
        // recomposed with a different catalogKey.
        Text(
            text = "❤",
            modifier = Modifier
                .clickable { liked = !liked }
                .focusable()
                .surfaceCard(selected = liked)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (liked) Color(0xFFE03131) else Color.White
        )
    }
}
