package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsPaneSelector(
    private val pane: SettingsPane,
    private val selected: MutableState<SettingsPane>
) : () -> Unit
{
    // Writing the state recomposes anything that reads selected.
    override fun invoke()
    {
        selected.value = pane
    }
}
