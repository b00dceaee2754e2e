/*
 * The click action for a movie: it records the focused movie and the list's scroll position, then
 * opens that movie's detail route.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.Routes

internal class OpenMovieDetail(
    private val movie: VodItemEntity,
    private val listState: LazyListState,
    private val nav: NavHostController,
    private val focusedItemId: MutableState<String>,
    private val savedListIndex: MutableIntState,
    private val savedListOffset: MutableIntState,
    private val restoreAfterDetail: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        focusedItemId.value = movie.id
        // The first visible index and its pixel offset are saved together, because both are needed
        // to return to the same spot; restoreAfterDetail flags that a restore is pending.
        savedListIndex.intValue = listState.firstVisibleItemIndex
        savedListOffset.intValue = listState.firstVisibleItemScrollOffset
        restoreAfterDetail.value = true
        // Navigation runs last, so all the saved state is set before the route changes.
        nav.navigate(Routes.movie(movie.id))
    }
}
