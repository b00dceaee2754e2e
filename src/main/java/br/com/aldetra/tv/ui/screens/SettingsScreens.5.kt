package br.com.aldetra.tv.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.exportImportSection(
    exportLauncher: ManagedActivityResultLauncher<String, android.net.Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    profile: State<UserProfileEntity?>,
    restoreRequest: MutableState<Boolean>
) {
    SettingsActionRow {
        exportImportButtons(exportLauncher, importLauncher, profile, restoreRequest)
    }
    Spacer(Modifier.height(8.dp))
    Text(
        text = "Credenciais Xtream não são exportadas por padrão.",
        color = AppColors.textSecondary
    )
}

@Composable
private fun RowScope.exportImportButtons(
    exportLauncher: ManagedActivityResultLauncher<String, android.net.Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    profile: State<UserProfileEntity?>,
    restoreRequest: MutableState<Boolean>
) {
    // Keyed on the launcher so the remembered lambda never calls an outdated launcher. The string
    // is only the suggested file name for the created document.
    val onExport = remember(exportLauncher) {
        { exportLauncher.launch("aldetra-customizacoes.json") }
    }
    // Reading profile.value here makes the row recompose when the profile loads. With no profile,
    // export, import and restore all stay disabled.
    FocusButton("Exportar", onExport, enabled = profile.value != null)
    // The array is the MIME filter for the document picker. Both JSON and plain text are accepted
    // for import.
    val onImport = remember(importLauncher) {
        { importLauncher.launch(arrayOf("application/json", "text/plain")) }
    }
    FocusButton("Importar", onImport, enabled = profile.value != null)
    // Only raises the request flag. Whatever observes restoreRequest carries out the restore.
    val onRestore = remember {
        { restoreRequest.value = true }
    }
    FocusButton("Restaurar ajustes", onRestore, enabled = profile.value != null)
}

@Composable
private fun LazyItemScope.parentalControlItem(model: AppViewModel, navController: NavHostController) {
    SettingsPanel("Controle parental") {
        parentalControlContent(model, navController)
    }
}

@Composable
private fun ColumnScope.parentalControlContent(model: AppViewModel, navController: NavHostController) {
    // hasPin() is a plain call, not observed state, so this label only changes when this
    // composable recomposes.
    val hasPin = model.container.pinManager.hasPin()
    Text(
        text = if (hasPin) "PIN configurado" else "PIN ainda não configurado",
        color = if (hasPin) AppColors.success else AppColors.warning,
        style = MaterialTheme.typography.titleMedium
    )
    Spacer(Modifier.height(8.dp))
    Text(
        text = "Defina o PIN e escolha quais categorias ou canais exigirão desbloqueio para assistir.",
        color = AppColors.textSecondary
    )
    Spacer(Modifier.height(12.dp))
    // The route strings must match the routes registered in the navigation graph, or navigate will
    // fail at runtime.
    val onAdultContent = remember(navController) {
        { navController.navigate("adult-content") }
    }
    FocusButton(
        text = "Configurar conteúdos adultos",
        onClick = onAdultContent
    )
}

@Composable
private fun LazyItemScope.diagnosticsItem(navController: NavHostController) {
    SettingsPanel("Diagnóstico") {
        diagnosticsContent(navController)
    }
}

@Composable
private fun ColumnScope.diagnosticsContent(navController: NavHostController) {
    SettingsActionRow {
        diagnosticsButtons(navController)
    }
}

@Composable
private fun RowScope.diagnosticsButtons(navController: NavHostController) {
    val onServerDiagnostics = remember(navController) {
        { navController.navigate("diagnostics") }
    }
    FocusButton("Servidor", onServerDiagnostics)
    val onEpgDiagnostics = remember(navController) {
        { navController.navigate("epg-diagnostics") }
    }
    FocusButton("EPG", onEpgDiagnostics)
    val onMappingDiagnostics = remember(navController) {
        { navController.navigate("mapping-diagnostics") }
    }
    FocusButton("Mapeamentos", onMappingDiagnostics)
}

@Composable
private fun LazyItemScope.temporaryDataItem(
    context: Context,
    profile: State<UserProfileEntity?>,
    scope: CoroutineScope,
    model: AppViewModel
) {
    SettingsPanel("Dados temporários") {
        temporaryDataContent(context, profile, scope, model)
    }
}
