package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.AppViewModel

/**
 * Mini guide row; the row whose id equals currentId shows as selected.
 */
private class MiniGuideItem(
    private val items: List<CanonicalChannelEntity>,
    private val vm: AppViewModel,
    private val currentId: String?,
    private val onSelect: (CanonicalChannelEntity) -> Unit,
    private val onCategories: () -> Unit,
    private val targetIndex: Int,
    private val entryFocus: FocusRequester,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val channel = items[index]
        // Only the row at targetIndex carries entryFocus; an out-of-range targetIndex leaves no
        // row with it.
        MiniGuideRow(
            vm = vm,
            item = channel,
            selected = currentId == channel.id,
            onSelect = onSelect,
            onCategories = onCategories,
            modifier = if (index == targetIndex) Modifier.focusRequester(entryFocus) else Modifier,
        )
    }
}
