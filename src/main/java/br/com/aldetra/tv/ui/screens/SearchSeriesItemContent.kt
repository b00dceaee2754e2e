package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.components.TvListItem

/**
 * Lazy list row for a series search result; focusing it marks the results list as focused, and
 * clicking it opens the series detail.
 */
class SearchSeriesItemContent(
    private val items: List<SeriesItemEntity>,
    private val nav: NavHostController,
    private val resultsFocused: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
                val series = items[p2]
                TvListItem(
                    title = series.name,
                    subtitle = listOfNotNull(series.releaseDate, series.genre, series.rating).joinToString(" · ").ifBlank { "Série" },
                    imageUrl = series.cover,
                    modifier = Modifier.fillMaxWidth(),
                    imageWidth = 68.dp,
                    aspectRatio = 2f / 3f,
                    imageContentScale = ContentScale.Crop,
                    onFocused = remember { ResultsFocusAltAction(resultsFocused) },
                    onClick = remember(nav, series) { SearchSeriesDetailAction(nav, series) },
                )
            }
}
