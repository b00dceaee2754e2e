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

import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.components.TvListItem

class MovieItemContent(
    private val items: List<Any?>,
    private val nav: NavHostController,
    private val resultsFocused: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Items must be VodItemEntity; any other element throws.
        val movie = items[index] as VodItemEntity
        TvListItem(
            title = movie.name,
            subtitle = listOfNotNull(movie.year, movie.genre, movie.rating).joinToString(" · ").ifBlank { "Filme" },
            imageUrl = movie.streamIcon,
            modifier = Modifier.fillMaxWidth(),
            logoWidth = 68.dp,
            logoAspectRatio = 0.6666667f,
            contentScale = ContentScale.Crop,
            onFocused = remember { MovieResultsFocusAction(resultsFocused) },
            onClick = remember(nav, movie) { MovieOpenAction(nav, movie) }
        )
    }
}
