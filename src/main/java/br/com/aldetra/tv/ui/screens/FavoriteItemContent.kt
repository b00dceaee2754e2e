package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvListItem
import br.com.aldetra.tv.database.UserProfileEntity

private class FavoriteItemContent(
    private val items: List<FavoriteResolved>,
    private val vm: AppViewModel,
    private val profile: State<UserProfileEntity?>,
    private val nav: NavHostController,
    private val listFocused: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws; the caller must size the list from the same items.
        val item = items[index]
        when (item) {
            is FavoriteResolved.Live ->
                FavoriteChannelListRow(
                    vm = vm,
                    channel = item.v,
                    onFocus = remember { FocusListFromLive(listFocused) },
                    onClick = remember(profile, nav, item) { OpenLiveAction(nav, item, profile) },
                )
            is FavoriteResolved.Vod ->
                TvListItem(
                    title = item.v.name,
                    subtitle = listOfNotNull(
                        "Filme", item.v.year, item.v.genre, item.v.rating,
                    ).joinToString(" · "),
                    imageUrl = item.v.streamIcon,
                    modifier = Modifier.fillMaxWidth(),
                    imageHeight = 68.dp,
                    imageAspectRatio = 2f / 3f,
                    contentScale = ContentScale.Crop,
                    onFocus = remember { FocusListFromVod(listFocused) },
                    onClick = remember(nav, item) { OpenVodAction(nav, item) },
                )
            is FavoriteResolved.Series ->
                TvListItem(
                    title = item.v.name,
                    subtitle = listOfNotNull(
                        "Série", item.v.releaseDate, item.v.genre, item.v.rating,
                    ).joinToString(" · "),
                    imageUrl = item.v.cover,
                    modifier = Modifier.fillMaxWidth(),
                    imageHeight = 68.dp,
                    imageAspectRatio = 2f / 3f,
                    contentScale = ContentScale.Crop,
                    onFocus = remember { FocusListFromSeries(listFocused) },
                    onClick = remember(nav, item) { OpenSeriesAction(nav, item) },
                )
        }
    }
}
