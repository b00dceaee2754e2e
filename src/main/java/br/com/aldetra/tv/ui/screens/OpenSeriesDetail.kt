package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.Routes

private class OpenSeriesDetail(
    private val series: SeriesItemEntity,
    private val listState: LazyListState,
    private val nav: NavHostController,
    private val focusedItemId: MutableState<String?>,
    private val savedListIndex: MutableIntState,
    private val savedListOffset: MutableIntState,
    private val restoreAfterDetail: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Remember the list position so it can be restored after returning from the detail screen
        focusedItemId.value = series.id
        // Index plus offset give the exact scroll position, not just the top row.
        savedListIndex.value = listState.firstVisibleItemIndex
        savedListOffset.value = listState.firstVisibleItemScrollOffset
        // Set before navigating so the list restores the saved position on return.
        restoreAfterDetail.value = true
        nav.navigate(Routes.seriesDetail(series.id))
    }
}
