package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.core.BrazilianStates
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

// Per-channel region, quality and codec overrides; a null value falls back to the
// automatic or global preference.
@Composable
private fun ColumnScope.ChannelPreferencesContent(
    regionState: MutableState<String?>,
    qualityState: MutableState<String?>,
    codecState: MutableState<String?>,
) {
    Text(
        text = "Preferências deste canal",
        style = MaterialTheme.typography.titleLarge,
        color = AppColors.textPrimary,
    )
    Text(
        text = "Estas opções sobrescrevem as preferências globais somente para este canal.",
        color = AppColors.textSecondary,
    )
    Spacer(modifier = Modifier.height(12.dp))
    Text(text = "Região", color = AppColors.textSecondary)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Null means automatic; tapping this clears the override instead of choosing a code.
        item {
            FocusButton(
                label = "Automático",
                onClick = { regionState.value = null },
                selected = regionState.value == null,
            )
        }
        // A region string missing from the codes highlights no button, not even the automatic one.
        items(BrazilianStates.codes) { code ->
            FocusButton(
                label = code,
                onClick = { regionState.value = code },
                selected = regionState.value == code,
            )
        }
    }
    Spacer(modifier = Modifier.height(10.dp))
    Text(text = "Qualidade", color = AppColors.textSecondary)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Null defers to the global quality preference.
        item {
            FocusButton(
                label = "Global",
                onClick = { qualityState.value = null },
                selected = qualityState.value == null,
            )
        }
        // The state holds the enum name, not the label, so renaming a constant changes the value
        // written and leaves an earlier value matching no button.
        items(QualityPreference.entries) { preference ->
            FocusButton(
                label = preference.label,
                onClick = { qualityState.value = preference.name },
                selected = qualityState.value == preference.name,
            )
        }
    }
    Spacer(modifier = Modifier.height(10.dp))
    Text(text = "Codec", color = AppColors.textSecondary)
    // A plain Row composes every codec button at once without scrolling, unlike the lazy rows
    // above.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FocusButton(
            label = "Global",
            onClick = { codecState.value = null },
            selected = codecState.value == null,
        )
        // The raw enum name serves as both the label and the stored value.
        CodecPreference.entries.forEach { preference ->
            FocusButton(
                label = preference.name,
                onClick = { codecState.value = preference.name },
                selected = codecState.value == preference.name,
            )
        }
    }
}
