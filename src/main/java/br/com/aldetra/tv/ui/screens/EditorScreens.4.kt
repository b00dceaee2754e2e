package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors

// Painel do editor de canal: seleção do EPG ID (filtrada pelo texto digitado)
// e opção de ocultar o canal.
@Composable
private fun ColumnScope.EpgPanel(
    filter: MutableState<String>,
    selected: MutableState<String>,
    filtered: List<String>,
    isMyTvChannel: Boolean,
    hidden: MutableState<Boolean>,
    allEpgIds: State<List<String>>,
) {
    Text(
        "Identificação e aparência são gerenciadas automaticamente pelo catálogo do app.",
        color = AppColors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(12.dp))
    Text("EPG ID", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
    // Any blank value, not just an empty string, is shown as automatic.
    Text(
        text = if (selected.value.isBlank()) "Selecionado: Automático" else "Selecionado: ${selected.value}",
        color = AppColors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 3.dp, bottom = 8.dp),
    )
    // This field only updates the filter text. The caller computes the filtered list that is
    // passed in.
    TvTextField(filter.value, { filter.value = it }, "Digite para filtrar os EPG IDs", Modifier.fillMaxWidth())
    Spacer(Modifier.height(8.dp))
    // An empty selection means automatic (the stream's EPG). This button stores that and clears
    // the filter. It takes initial focus only when nothing is selected.
    FocusButton("Automático (EPG do stream)", { selected.value = ""; filter.value = "" }, Modifier.fillMaxWidth(), autoFocus = selected.value.isBlank())

    // An empty index wins over the filter: typed text then shows neither matches nor the no-match
    // message.
    if (allEpgIds.value.isEmpty()) {
        Text("Nenhum EPG ID foi indexado para este servidor.", modifier = Modifier.padding(top = 8.dp), color = AppColors.textSecondary)
    } else if (filter.value.isNotBlank()) {
        // A lista só aparece enquanto há texto no filtro.
        if (filtered.isEmpty()) {
            Text("Nenhum EPG ID corresponde ao filtro.", modifier = Modifier.padding(top = 8.dp), color = AppColors.textSecondary)
        } else {
            Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Picking an ID also clears the filter, which collapses this list because it only
                // shows while the filter has text. Focus starts on the ID already selected.
                filtered.forEach { epgId ->
                    FocusButton(
                        epgId,
                        { selected.value = epgId; filter.value = "" },
                        Modifier.fillMaxWidth(),
                        autoFocus = selected.value == epgId,
                        compact = true,
                    )
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    // The toggle writes straight into the hidden state; only its description changes for Minha TV
    // channels.
    TvSettingToggle(
        "Ocultar canal",
        if (isMyTvChannel) {
            "Oculta somente este canal da Minha TV; os canais de origem continuam inalterados."
        } else {
            "O canal deixa de aparecer nas listas normais deste perfil."
        },
        hidden.value,
        onValueChange = { hidden.value = it },
    )
}

// Item da lista do editor que envolve um painel de largura total.
@Composable
private fun LazyItemScope.EditorPanelItem(content: @Composable ColumnScope.() -> Unit) {
    TvPanel(Modifier.fillMaxWidth(), content)
}
