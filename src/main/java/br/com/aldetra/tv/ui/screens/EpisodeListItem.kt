package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.ui.components.TvListItem

private class EpisodeListItem(
    private val items: List<EpisodeEntity>,
    private val nav: NavHostController,
) : (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val ep = items[i]
        // Episode 3 titled "Pilot" gives "E3 · Pilot".
        val title = "E${ep.episodeNumber} · ${ep.title}"
        // A null duration is dropped, giving "Temporada 2"; otherwise "Temporada 2 · 45:00".
        val subtitle = listOfNotNull(
            "Temporada ${ep.seasonNumber}",
            ep.duration,
        ).joinToString(" · ")
        TvListItem(
            title = title,
            subtitle = subtitle,
            imageUrl = ep.imageUrl,
            modifier = Modifier.fillMaxWidth(),
            height = 126.dp,
            aspectRatio = 16f / 9f,
            contentScale = ContentScale.Crop,
            onClick = remember(nav, ep) { EpisodeClick(nav, ep) },
        )
    }
}
