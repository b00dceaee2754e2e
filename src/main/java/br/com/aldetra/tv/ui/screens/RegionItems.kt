package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.ui.components.FocusButton

class RegionItems(
    val regions: List<String>,
    val selectedRegion: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ): Unit {
        val region = regions[index]
        // Selection compares region names, so duplicate names would all show as selected.
        FocusButton(
            text = region,
            onClick = { selectedRegion.value = region },
            selected = region == selectedRegion.value,
        )
    }
}
