package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvSettingToggle

// Codec choice row and playback option toggles, each writing its change back to the model.
@Composable
private fun ColumnScope.CodecButtons(model: AppViewModel, state: State<TechnicalSettings>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // One button per CodecPreference entry, in declaration order, so adding an entry adds a
        // button. The click lambda calls currentSettings(state) again when it fires, so copy
        // starts from the settings at click time rather than those seen at composition, and only
        // codec changes.
        CodecPreference.entries.forEach { codec -> FocusButton(codec.name, { model.updateSettings(currentSettings(state).copy(codec = codec)) }, selected = currentSettings(state).codec == codec) }
    }
}

@Composable private fun LazyItemScope.RegionalFallbackToggle(model: AppViewModel, state: State<TechnicalSettings>) {
    // Like every toggle below, this rebuilds the whole TechnicalSettings with copy and changes
    // only its own flag. The read happens inside the callback, so the other fields are kept as
    // they are at that moment.
    TvSettingToggle("Fallback regional", "Se a sua região falhar, permite utilizar outra afiliada disponível.", currentSettings(state).allowRegionalFallback, onCheckedChange={model.updateSettings(currentSettings(state).copy(allowRegionalFallback=it))})
}

@Composable private fun LazyItemScope.AutoFailoverToggle(model: AppViewModel, state: State<TechnicalSettings>) {
    TvSettingToggle("Failover automático", "Troca de variante quando a transmissão realmente falha.", currentSettings(state).autoFailover, onCheckedChange={model.updateSettings(currentSettings(state).copy(autoFailover=it))})
}

@Composable private fun LazyItemScope.AutoUpgradeToggle(model: AppViewModel, state: State<TechnicalSettings>) {
    TvSettingToggle("Retornar à qualidade superior", "Após estabilização e cooldown, tenta voltar à variante preferida.", currentSettings(state).autoUpgrade, onCheckedChange={model.updateSettings(currentSettings(state).copy(autoUpgrade=it))})
}

@Composable private fun LazyItemScope.ManualQualityDowngradeToggle(model: AppViewModel, state: State<TechnicalSettings>) {
    TvSettingToggle("Reduzir qualidade em seleção manual", "Permite fallback para resolução inferior se a variante escolhida falhar.", currentSettings(state).manualQualityCanDowngrade, onCheckedChange={model.updateSettings(currentSettings(state).copy(manualQualityCanDowngrade=it))})
}

@Composable private fun LazyItemScope.CircularZappingToggle(model: AppViewModel, state: State<TechnicalSettings>) {
    TvSettingToggle("Zapping circular", "Ao chegar no último canal, continua novamente pelo primeiro.", currentSettings(state).circularZapping, onCheckedChange={model.updateSettings(currentSettings(state).copy(circularZapping=it))})
}

@Composable private fun LazyItemScope.ShowQualityToggle(model: AppViewModel, state: State<TechnicalSettings>) {
    // Passes null instead of a description text, unlike the other toggles.
    TvSettingToggle("Mostrar qualidade no overlay", null, currentSettings(state).showQuality, onCheckedChange={model.updateSettings(currentSettings(state).copy(showQuality=it))})
}
