/*
 * Draws one movie poster card for a lazy row index. It reads the entity at that index and shows it
 * as a fixed-width card with a 2:3 image. Clicking the card navigates to that movie's route on the
 * shared nav controller.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.TvCard

internal class VodRowItem(
    private val items: List<VodItemEntity>,
    private val posterCard: Dp,
    private val posterImageHeight: Dp,
    private val nav: NavHostController,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        TvCard(
            title = m.name,
            subtitle = listOfNotNull(m.year, m.rating).joinToString(" · "),
            posterUrl = m.streamIcon,
            imageAspect = 2f / 3f,
            imageHeight = posterImageHeight,
            onClick = { nav.navigate(Routes.movie(m.id)) },
            modifier = Modifier.width(posterCard),
        )
    }
}
