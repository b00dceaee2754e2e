package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.database.SeriesItemEntity

private class FocusSeriesItem(
    private val series: SeriesItemEntity,
    private val focusedItemId: MutableState<String?>,
    private val listFocused: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Records which series has focus and marks the list itself focused.
     */
    override fun invoke() {
        focusedItemId.value = series.id
        listFocused.value = true
    }
}
