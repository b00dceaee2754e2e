package br.com.aldetra.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.EmptyState

// Favorites screen: resolves each saved favorite against the library, drops entries hidden by
// blocked content and by the type filter, and lays out the back handler, navigation and the list.
@Composable
fun FavoritesScreen(
    vm: AppViewModel,
    nav: NavHostController,
) {
    val favs by vm.favorites.collectAsStateWithLifecycle()
    val activeProfile by vm.activeProfile.collectAsStateWithLifecycle()
    val technical by vm.technical.collectAsStateWithLifecycle()
    val activeServer by vm.activeServer.collectAsStateWithLifecycle()
    val blockedChannels by vm.blockedLiveChannels.collectAsStateWithLifecycle()
    val blockedLive by vm.blockedLiveCategories.collectAsStateWithLifecycle()
    val blockedVod by vm.blockedVodCategories.collectAsStateWithLifecycle()
    val blockedSeries by vm.blockedSeriesCategories.collectAsStateWithLifecycle()
    val focusRequester = remember { FocusRequester() }
    val exitArmed = remember { mutableStateOf(false) }
    val typeFilter = remember { mutableStateOf<String?>(null) }

    // This recomputes only when favs changes. Favorites whose item is no longer in the library, or
    // whose type is not LIVE, VOD or SERIES, are dropped without any message.
    val resolved by produceState(initialValue = emptyList<FavoriteResolved>(), favs) {
        value = favs.mapNotNull { f ->
            when (f.type) {
                "LIVE"   -> vm.container.library.channel(f.itemId)?.let { FavoriteResolved.Live(it) }
                "VOD"    -> vm.container.library.movie(f.itemId)?.let { FavoriteResolved.Vod(it) }
                "SERIES" -> vm.container.library.seriesItem(f.itemId)?.let { FavoriteResolved.Series(it) }
                else     -> null
            }
        }
    }

    // Filtro de bloqueio: remove do resultado quem pertence a
    // categoria ou canal bloqueado.
    val hiddenLiveCats = remember(blockedLive, activeServer?.id, technical.hideBlockedContent) {
        // Blocked content is hidden only when the setting is on, a server is active and a PIN
        // exists. Without a PIN nothing can unlock blocked items, so all three sets stay empty and
        // every favorite is shown.
        if (!technical.hideBlockedContent || activeServer == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            // Stored keys have the form "<serverId>:<categoryId>". Only keys for the active server
            // are kept, with the prefix removed. For example, with server 7, "7:12" becomes "12",
            // and "3:12" is dropped.
            blockedLive
                .mapNotNull { k -> k.removePrefix("${activeServer!!.id}:").takeIf { k.startsWith("${activeServer!!.id}:") } }
                .toSet()
        }
    }
    val hiddenVodCats = remember(blockedVod, activeServer?.id, technical.hideBlockedContent) {
        if (!technical.hideBlockedContent || activeServer == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            blockedVod
                .mapNotNull { k -> k.removePrefix("${activeServer!!.id}:").takeIf { k.startsWith("${activeServer!!.id}:") } }
                .toSet()
        }
    }
    val hiddenSeriesCats = remember(blockedSeries, activeServer?.id, technical.hideBlockedContent) {
        if (!technical.hideBlockedContent || activeServer == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            blockedSeries
                .mapNotNull { k -> k.removePrefix("${activeServer!!.id}:").takeIf { k.startsWith("${activeServer!!.id}:") } }
                .toSet()
        }
    }
    // The type filter is applied before the blocking filter. The empty state therefore shows both
    // when nothing is saved and when everything is filtered out.
    val filtered = run {
        val byType = if (typeFilter.value == null) resolved else resolved.filter {
            when (it) {
                is FavoriteResolved.Live     -> typeFilter.value == "LIVE"
                is FavoriteResolved.Vod      -> typeFilter.value == "VOD"
                is FavoriteResolved.Series   -> typeFilter.value == "SERIES"
            }
        }
        // This repeats the setting and PIN check rather than relying on empty sets, because
        // blockedChannels is never narrowed to the active server and would otherwise still hide
        // channels.
        byType.filter { fav ->
            if (!technical.hideBlockedContent || !vm.container.pinManager.hasPin()) {
                true
            } else {
                // A movie or series with no categoryId cannot be in a blocked category, so it is
                // always kept. Live channels are matched on originalCategoryId, not on any
                // remapped category.
                when (fav) {
                    is FavoriteResolved.Live     -> fav.v.id !in blockedChannels && fav.v.originalCategoryId !in hiddenLiveCats
                    is FavoriteResolved.Vod      -> fav.v.categoryId == null || fav.v.categoryId !in hiddenVodCats
                    is FavoriteResolved.Series   -> fav.v.categoryId == null || fav.v.categoryId !in hiddenSeriesCats
                }
            }
        }
    }

    // exitArmed is set by MainNav's onBlock. While it is true, every button and row here refuses
    // focus. Back clears it and returns focus to the nav bar instead of leaving the screen.
    BackHandler(enabled = exitArmed.value) {
        exitArmed.value = false
        focusRequester.requestFocus()
    }

    Column(Modifier.fillMaxSize()) {
        MainNav(
            nav,
            "favorites",
            focusRequester = focusRequester,
            onBlock = {
                exitArmed.value = true
            },
        )
        Spacer(Modifier.height(14.dp))
        LazyRow(
            modifier = Modifier.padding(horizontal = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // All four chips sit in one LazyRow item, so they are laid out together rather than as
            // separate lazy items. The padding of 6.dp adds to the spacing of 8.dp between them.
            item {
                Button(
                    onClick = { typeFilter.value = null },
                    modifier = Modifier.focusProperties {
                        // While exitArmed is true, focus cannot move from the nav bar down into
                        // the filter chips.
                        if (exitArmed.value) canFocus = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = if (typeFilter.value == null) C.Gold else C.Surface, contentColor = if (typeFilter.value == null) C.Black else C.Cream),
                ) { Text("Todos") }
                Button(
                    onClick = { typeFilter.value = "LIVE" },
                    modifier = Modifier.padding(start = 6.dp).focusProperties { if (exitArmed.value) canFocus = false },
                    colors = ButtonDefaults.buttonColors(containerColor = if (typeFilter.value == "LIVE") C.Gold else C.Surface, contentColor = if (typeFilter.value == "LIVE") C.Black else C.Cream),
                ) { Text("Canais") }
                Button(
                    onClick = { typeFilter.value = "VOD" },
                    modifier = Modifier.padding(start = 6.dp).focusProperties { if (exitArmed.value) canFocus = false },
                    colors = ButtonDefaults.buttonColors(containerColor = if (typeFilter.value == "VOD") C.Gold else C.Surface, contentColor = if (typeFilter.value == "VOD") C.Black else C.Cream),
                ) { Text("Filmes") }
                Button(
                    onClick = { typeFilter.value = "SERIES" },
                    modifier = Modifier.padding(start = 6.dp).focusProperties { if (exitArmed.value) canFocus = false },
                    colors = ButtonDefaults.buttonColors(containerColor = if (typeFilter.value == "SERIES") C.Gold else C.Surface, contentColor = if (typeFilter.value == "SERIES") C.Black else C.Cream),
                ) { Text("Séries") }
            }
        }
        Spacer(Modifier.height(8.dp))
        if (filtered.isEmpty()) {
            // This empty state is also shown when blocked content or the type filter hides every
            // favorite.
            EmptyState("Sem favoritos", "Segure OK em um canal ou use Favoritar nos detalhes de filmes e séries.")
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 28.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys are prefixed with the type because channel, movie and series ids may
                // overlap. Two favorites with the same type and id would give duplicate keys,
                // which LazyColumn does not allow.
                items(
                    filtered,
                    key = {
                        when (it) {
                            is FavoriteResolved.Live -> "LIVE:${it.v.id}"
                            is FavoriteResolved.Vod -> "VOD:${it.v.id}"
                            is FavoriteResolved.Series -> "SERIES:${it.v.id}"
                        }
                    },
                ) { fav ->
                    val name: String
                    val meta: String
                    val onClick: () -> Unit
                    when (fav) {
                        is FavoriteResolved.Live -> {
                            name = fav.v.name
                            meta = "Canal"
                            // When startChannelWithParentalGate returns true, the gate has taken
                            // over, for example by asking for a PIN, and this code does not
                            // navigate. It opens the player only when the call returns false.
                            onClick = {
                                if (!vm.startChannelWithParentalGate(fav.v)) {
                                    nav.navigate(Screen.Player.route("LIVE", fav.v.id))
                                }
                            }
                        }
                        is FavoriteResolved.Vod -> {
                            name = fav.v.name
                            meta = "Filme"
                            onClick = { nav.navigate(Screen.VodDetail.route(fav.v.id)) }
                        }
                        is FavoriteResolved.Series -> {
                            name = fav.v.name
                            meta = "Série"
                            onClick = { nav.navigate(Screen.SeriesDetail.route(fav.v.id)) }
                        }
                    }
                    // The first padding sits outside the background, so it shows as a gap between
                    // rows. The padding of 12.dp sits inside the clickable area, so the whole
                    // padded row responds to presses.
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 2.dp).background(C.Surface).focusProperties { if (exitArmed.value) canFocus = false }.clickable(onClick = onClick).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("★", color = C.Gold, fontSize = 18.sp, modifier = Modifier.width(24.dp))
                        Column(Modifier.weight(1f).padding(start = 8.dp)) {
                            Text(name, color = C.Cream, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(meta, color = C.Muted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}
