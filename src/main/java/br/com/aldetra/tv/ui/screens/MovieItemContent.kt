/*
 * Renders one movie row of a lazily built list as a TvListItem. Its focus, navigate and click
 * callbacks are action objects that share focus, saved scroll position, detail-restore and panel
 * state with the rest of the screen. The caller invokes it once per index, and the LazyItemScope
 * is not used.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.components.TvListItem

internal class MovieItemContent(
    private val items: List<VodItemEntity>,
    private val returnItemId: String?,
    private val listFocusRequester: FocusRequester,
    private val focusedItemId: MutableState<String>,
    private val savedListIndex: MutableIntState,
    private val listState: LazyListState,
    private val savedListOffset: MutableIntState,
    private val restoreAfterDetail: MutableState<Boolean>,
    private val nav: NavHostController,
    private val listFocused: MutableState<Boolean>,
    private val panel: MutableState<CatalogSidePanel>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
                        // Joins whichever of year, genre and rating are non-null: 2020, null, 7.5
                        // gives "2020 · 7.5". All three null gives an empty string, which falls
                        // back to "Filme".
                        val sub = listOfNotNull(item.year, item.genre, item.rating).joinToString(" · ").ifBlank { "Filme" }
                        
                        // Only the row whose id equals returnItemId gets listFocusRequester, so
                        // focus can be requested back onto it; every other row passes null.
                        TvListItem(
                            title = item.name,
                            subtitle = sub,
                            imageUrl = item.streamIcon,
                            modifier = Modifier.fillMaxWidth(),
                            height = 68.dp,
                            aspectRatio = 2f / 3f,
                            contentScale = ContentScale.Crop,
                            focusRequester = if (item.id == returnItemId) listFocusRequester else null,
                            onFocus = remember(focusedItemId, item) {
                                // Keyed on focusedItemId and item only; listFocused is not a key,
                                // so swapping that holder keeps the first SelectMovie.
                                SelectMovie(item, focusedItemId, listFocused)
                            },
                            onNavigate = remember { LeaveMovieList(listFocused, panel) },
                            onClick = remember(focusedItemId, item, savedListIndex, listState, savedListOffset, restoreAfterDetail, nav) {
                                // Keyed on the item and every holder it receives, so a new
                                // OpenMovieDetail is built when any of them changes.
                                OpenMovieDetail(item, listState, nav, focusedItemId, savedListIndex, savedListOffset, restoreAfterDetail)
                            },
                        )
                    
    }
}
