package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import br.com.aldetra.tv.ui.components.FocusButton
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one letter row. Left opens the sections panel and right moves focus into the list.
 */
private class SeriesLetterListItem(
    private val items: List<String>,
    private val visible: List<SeriesVm.CategoryEntry>,
    private val focusedItemIdState: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val currentLetter: String,
    private val letterFocusRequester: FocusRequester,
    private val panelState: MutableState<SeriesTab?>,
    private val pendingListFocusState: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val letter = items[index]
        // Rebuilt when the visible entries, scope, list state or letter change, so a jump acts on
        // the current list.
        val onLetterClick = remember(visible, focusedItemIdState, coroutineScope, listState, letter) {
            seriesLetterSelectAction(
                letter = letter,
                visible = visible,
                coroutineScope = coroutineScope,
                focusedItemIdState = focusedItemIdState,
                listState = listState,
                panelState = panelState,
                pendingListFocusState = pendingListFocusState
            )
        }
        // Remembered without keys, so these handlers keep the panel state captured at first
        // composition.
        val onOpenSections = remember { seriesOpenPanelFromLetter(panelState) }
        val onOpenList = remember { seriesOpenListFocusFromLetter(panelState, pendingListFocusState) }
        FocusButton(
            title = letter,
            onClick = onLetterClick,
            modifier = Modifier.fillMaxWidth(),
            selected = letter == currentLetter,
            focusRequester = if (letter == currentLetter) letterFocusRequester else null,
            onLeft = onOpenSections,
            onRight = onOpenList
        )
    }
}
