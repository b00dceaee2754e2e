package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.ui.components.TvPanel

/**
 * Lazy list row for an EPG program search result, shown as a full-width panel.
 */
class SearchEpgItemContent(
    private val items: List<EpgProgramEntity>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
                val program = items[p2]
                // A new content object is built on each recomposition; it reads only the program
                // passed in.
                TvPanel(modifier = Modifier.fillMaxWidth(), content = EpgProgramTitleContent(program))
            }
}
