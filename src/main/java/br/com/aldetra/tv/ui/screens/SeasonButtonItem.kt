package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import br.com.aldetra.tv.ui.components.FocusButton

/**
 * Renders one season button per index; the index must fall within the season list.
 */
private class SeasonButtonItem(
    private val items: List<Int>,
    private val season: MutableIntState,
) : (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        FocusButton(
            text = "Temporada $s",
            onClick = remember(season, s) { SeasonSelectClick(s, season) },
            // The button of the currently chosen season is shown as selected
            selected = season.intValue == s,
        )
    }
}
