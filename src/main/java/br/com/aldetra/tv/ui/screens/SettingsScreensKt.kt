package br.com.aldetra.tv.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.BrazilianStates
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.AutoplayNextEpisodeItem(model: AppViewModel, settings: State<TechnicalSettings>) {
    val checked = settings.value.autoplayNextEpisode
    // The handler reads settings.value when it runs, not when it is built, so the copy starts from
    // the current settings and keeps every other field as it is.
    val updateAutoplayNextEpisode = androidx.compose.runtime.remember(model, settings) {
        { value: Boolean ->
            model.updateSettings(settings.value.copy(autoplayNextEpisode = value))
        }
    }
    TvSettingToggle("Próximo episódio automático", null, checked, null, updateAutoplayNextEpisode)
}

@Composable
private fun LazyItemScope.RegionSettingsItem(
    entity: ServerProfileEntity,
    scope: CoroutineScope,
    model: AppViewModel
) {
    SettingsPanel("Região geral") {
        Text("Prioriza afiliadas do estado escolhido. A configuração pode ser sobrescrita por canal.", color = AppColors.textSecondary)
        Spacer(Modifier.height(8.dp))
        val systemText = "Automático"

        // A null preferredRegion means automatic, so it is shown as the same label the
        // "Automático" button uses.
        val regionText = entity.preferredRegion ?: systemText
        Text("Selecionado: $regionText", color = AppColors.primary, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            item {
                // Keyed on entity so the handler is rebuilt when a new profile arrives. Otherwise
                // a click would pass the old entity.
                val onClick = androidx.compose.runtime.remember(scope, model, entity) {
                    {
                        // Passing null clears the region, which turns the "Automático" button back
                        // to selected.
                        scope.launch { model.repository.updatePreferredRegion(entity, null) }
                        // The trailing Unit makes the lambda return Unit instead of the launched
                        // Job.
                        Unit
                    }
                }
                FocusButton("Automático", onClick, selected = entity.preferredRegion == null)
            }
            // Each state code gets its own remembered handler, so the code itself is part of the
            // key.
            items(BrazilianStates.codes) { state ->
                val onClick = androidx.compose.runtime.remember(scope, model, entity, state) {
                    {
                        scope.launch { model.selectGeneralRegion(entity, state) }
                        Unit
                    }
                }
                FocusButton(state, onClick, selected = entity.preferredRegion == state)
            }
        }
    }
}

@Composable
private fun LazyItemScope.OrganizationItem(
    controller: NavHostController
) {
    SettingsPanel("Organização") {
        SettingsActionRow {
            // The trailing Unit here likewise discards the navigate result.
            val onCategories = androidx.compose.runtime.remember(controller) { { controller.navigate("categories"); Unit } }
            FocusButton("Categorias / Minha TV", onCategories)
            val onMappings = androidx.compose.runtime.remember(controller) { { controller.navigate("mapping-diagnostics"); Unit } }
            FocusButton("Mapeamentos", onMappings)
        }
    }
}

@Composable
private fun LazyItemScope.BackupItem(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    settings: State<TechnicalSettings>,
    backupStatus: MutableState<String?>
) {
    SettingsPanel("Backup e restauração") {
        backupSettingsContent(exportLauncher, importLauncher, settings, backupStatus)
    }
}
