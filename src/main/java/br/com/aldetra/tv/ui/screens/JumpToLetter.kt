package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.database.VodItemEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Binds one letter to the shared list, scroll and focus state. Invoking it hands the jump to
 * jumpToLetter.
 */
internal class JumpToLetter(
    private val letter: String,
    private val visible: List<VodItemEntity>,
    private val scope: CoroutineScope,
    private val focusedItemId: MutableState<String>,
    private val listState: LazyListState,
    private val panel: MutableState<CatalogSidePanel>,
    private val pendingListFocus: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        jumpToLetter(visible, scope, focusedItemId, listState, panel, pendingListFocus, letter)
    }
}
