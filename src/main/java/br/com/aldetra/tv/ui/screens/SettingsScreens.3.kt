package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.repository.StartupDestination
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

// This file holds part of the settings screen: the startup destination buttons and the
// quality and codec preference panels. Members declared in other parts that this code uses:
// fun ColumnScope.codecPreferenceContent(model: AppViewModel, state: State<TechnicalSettings>)
// @Composable fun SettingsPanel(s: String, content: @Composable ColumnScope.() -> Unit)
// fun currentSettings(state: State<TechnicalSettings>): TechnicalSettings

@Composable fun ColumnScope.startupDestinationContent(model: AppViewModel, state: State<TechnicalSettings>) {
    Text("Escolha o que o AldeTra deve abrir depois que a biblioteca estiver pronta.", color = AppColors.textSecondary)
    Spacer(Modifier.height(10.dp))
    // The three destinations are fixed. Exactly one button shows as selected, because
    // startupDestination holds a single value.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Each click copies the current settings and changes only startupDestination, so other
        // technical settings carry over. The highlighted button is whichever value currently
        // matches.
        FocusButton("Guia Início", { model.updateSettings(currentSettings(state).copy(startupDestination = StartupDestination.HOME)) }, selected = currentSettings(state).startupDestination == StartupDestination.HOME)
        FocusButton("Guia TV", { model.updateSettings(currentSettings(state).copy(startupDestination = StartupDestination.LIVE)) }, selected = currentSettings(state).startupDestination == StartupDestination.LIVE)
        FocusButton("Último canal", { model.updateSettings(currentSettings(state).copy(startupDestination = StartupDestination.LAST_CHANNEL)) }, selected = currentSettings(state).startupDestination == StartupDestination.LAST_CHANNEL)
    }
}

@Composable fun LazyItemScope.qualityPreferenceItem(model: AppViewModel, state: State<TechnicalSettings>) {
    SettingsPanel("Qualidade preferida") {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One button per QualityPreference entry, in declaration order. A new entry gets a
            // button here with no other change.
            items(QualityPreference.entries) { quality ->
                FocusButton(quality.label, {
                    // Settings are re-read when the button is clicked and only preferredQuality is
                    // replaced, so changes made elsewhere since the last composition are kept.
                    val s = currentSettings(state).copy(preferredQuality = quality)
                    model.updateSettings(s)
                }, selected = currentSettings(state).preferredQuality == quality)
            }
        }
    }
}

@Composable fun LazyItemScope.codecPreferenceItem(model: AppViewModel, state: State<TechnicalSettings>) {
    // The codec buttons come from codecPreferenceContent, which is wrapped in this panel.
    SettingsPanel("Codec preferido") { codecPreferenceContent(model, state) }
}
