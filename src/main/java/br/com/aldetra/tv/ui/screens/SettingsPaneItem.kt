package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import br.com.aldetra.tv.ui.components.FocusButton

// Row of the settings pane menu; the currently selected pane is highlighted.
class SettingsPaneItem(
    private val items: List<SettingsPane>,
    private val selectedPane: MutableState<SettingsPane?>,
) {
    @Composable
    operator fun invoke(
        it: LazyItemScope,
        index: Int,
    ) {
        val pane = items[index]
        val label = pane.label
        val onClick =
            remember(pane) {
                SettingsPaneClick(pane, selectedPane)
            }
        FocusButton(
            text = label,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            selected = selectedPane.value == pane,
        )
    }
}
