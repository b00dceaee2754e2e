package br.com.aldetra.tv.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(vm: AppViewModel, nav: NavHostController) {
    val technical by vm.technical.collectAsStateWithLifecycle()
    val server by vm.activeServer.collectAsStateWithLifecycle()
    val profile by vm.activeProfile.collectAsStateWithLifecycle()
    val licenseState by vm.container.licensing.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Scope is tied to this composition, so leaving the screen cancels an export or import still
    // in progress.
    val scope = rememberCoroutineScope()
    // Kept with remember only, so the selected pane resets to ACCOUNT after a configuration
    // change.
    var pane by remember { mutableStateOf(SettingsPane.ACCOUNT) }
    // Drives the confirmation dialog shown below the layout.
    var restartEditor by remember { mutableStateOf(false) }

    // Export runs only when a document was picked and a profile is active; a cancelled picker
    // returns a null uri and nothing is written.
    val backupExporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val p = profile ?: return@rememberLauncherForActivityResult
        scope.launch {
            // Any exception becomes a user notice, using its message or the fixed fallback text.
            runCatching {
                val payload = vm.container.backup.exportAsJson(p.id)
                context.contentResolver.openOutputStream(uri)?.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                vm.notify("Backup exportado com sucesso.")
            }.onFailure { error ->
                vm.notify(error.message ?: "Falha ao exportar backup.")
            }
        }
    }
    val backupImporter = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val p = profile ?: return@rememberLauncherForActivityResult
        scope.launch {
            runCatching {
                // A null stream raises the "Arquivo vazio." error, which is reported the same way
                // as other failures.
                val json = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                    ?: error("Arquivo vazio.")
                // Import targets the profile active when the picker returns, as export does.
                vm.container.backup.importJson(p.id, json)
                vm.notify("Backup importado com sucesso.")
            }.onFailure { error ->
                vm.notify(error.message ?: "Falha ao importar backup.")
            }
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MainNav(nav, "settings")
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Side panel keeps a fixed 300dp width; the list takes all remaining width through
            // weight.
            TvPanel(Modifier.width(300.dp).fillMaxHeight()) {
                panelContent(server, pane, { pane = it })
            }
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentPadding = PaddingValues(bottom = 36.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The last lambda only raises the dialog flag; the action itself runs from the
                // dialog's confirm button.
                lazyListContent(pane, nav, server, profile, vm, technical, licenseState, scope, backupExporter, backupImporter, { restartEditor = true }, context)
            }
        }
    }

    if (restartEditor) {
        AlertDialog(
            onDismissRequest = { restartEditor = false },
            confirmButton = { dialogConfirmContent(profile, scope, vm, { restartEditor = it }) },
            dismissButton = { dialogDismissContent({ restartEditor = it }) },
            title = { dialogTitleContent() },
            text = { dialogTextContent() },
            containerColor = AppColors.surface,
            titleContentColor = AppColors.textPrimary,
            textContentColor = AppColors.textSecondary,
        )
    }
}
