package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.database.SeriesItemEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for one letter; it jumps within the series list captured when the handler was
 * built, not any later list.
 */
private class JumpToLetterClick(
    private val letter: String,
    private val visible: List<SeriesItemEntity>,
    private val scope: CoroutineScope,
    private val focusedItemId: MutableState<String?>,
    private val listState: LazyListState,
    private val panel: MutableState<CatalogSidePanel?>,
    private val pendingListFocus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        jumpToLetter(
            visible = visible,
            scope = scope,
            focusedItemId = focusedItemId,
            listState = listState,
            panel = panel,
            pendingListFocus = pendingListFocus,
            letter = letter,
        )
    }
}
