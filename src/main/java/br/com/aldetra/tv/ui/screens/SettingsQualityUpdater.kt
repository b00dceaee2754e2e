package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.State
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel

internal class SettingsQualityUpdater(
    private val vm: AppViewModel,
    private val preference: QualityPreference,
    private val settings: State<TechnicalSettings>
) : () -> Unit
{
    override fun invoke()
    {
        // Settings are read at click time, so only maxQuality changes and other fields keep
        // current values.
        vm.updateSettings(settings.value.copy(maxQuality = preference))
    }
}
