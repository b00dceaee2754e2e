/*
 * Renders one letter of a lazily built letter list as a FocusButton. Its click, navigate and enter
 * callbacks are action objects that share the panel, focus-id, list-state and pending-focus
 * holders given at construction. The caller invokes it once per index, and the LazyItemScope is
 * accepted but not used.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.components.FocusButton
import kotlinx.coroutines.CoroutineScope

internal class LetterItemContent(
    private val items: List<String>,
    private val visible: List<VodItemEntity>,
    private val focusedItemId: MutableState<String>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val currentLetter: String,
    private val letterFocusRequester: FocusRequester,
    private val panel: MutableState<CatalogSidePanel>,
    private val pendingListFocus: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items. The letter is both the button label and the value
        // compared with currentLetter.
        val letter = items[index]
                        
                        FocusButton(
                            letter,
                            remember(visible, focusedItemId, coroutineScope, listState, letter) {
                                // Remembered on the letter and the listed holders, so
                                // recompositions reuse one JumpToLetter until one of them changes;
                                // panel and pendingListFocus are not keys.
                                JumpToLetter(letter, visible, coroutineScope, focusedItemId, listState, panel, pendingListFocus)
                            },
                            Modifier.fillMaxWidth(),
                            isFocused = letter == currentLetter,
                            focusRequester = if (letter == currentLetter) letterFocusRequester else null,
                            onNavigate = remember { SelectCategoriesPanel(panel) },
                            onEnter = remember { ReturnToList(panel, pendingListFocus) },
                        )
                    
    }
}
