package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.components.TvCard

/**
 * Renders one series poster per lazy-list index. The index must be within items, or the lookup
 * throws.
 */
private class HomeSeriesItem(
    private val items: List<SeriesItemEntity>,
    private val posterCard: Dp,
    private val posterImageHeight: Dp,
    private val nav: NavHostController
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on nav and item, so the click lambda is rebuilt only when one of them changes.
        val onClick = remember(nav, item) {
            HomeSeriesClick(nav, item)
        }
        TvCard(
            item.name,
            item.genre,
            item.cover,
            modifier = Modifier.width(posterCard),
            aspect = 0.6666667f,
            imageHeight = posterImageHeight,
            onClick = onClick
        )
    }
}
