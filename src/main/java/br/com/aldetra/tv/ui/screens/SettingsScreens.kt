/*
 * Builds the Compose screens for app settings, user profiles, parental control of adult content,
 * the live category list and the category editor. Each screen collects AppViewModel flows as
 * lifecycle-aware State and passes plain values or State objects down to LazyListScope builders
 * and small item composables. Those write changes back through the view model or the repositories
 * in its container. Setting buttons and toggles read the TechnicalSettings from a State when
 * clicked and copy it with one field replaced, so the other fields keep their values. Parental
 * rows load a blocked flag per profile, entity type and id, and toggle it directly while the
 * profile's admin session key is unlocked, or through a PIN action otherwise; blocking stays
 * disabled until a PIN exists. Many tiny readers, setters, aliases and function-object classes
 * only read or write a State's value or forward a single call.
 */
package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.BrazilianStates
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.licensing.LicenseCode
import br.com.aldetra.tv.licensing.LicenseSnapshot
import br.com.aldetra.tv.repository.LibraryRepository
import br.com.aldetra.tv.repository.StartupDestination
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.FocusListButton
import br.com.aldetra.tv.ui.components.ParentalActionButton
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.TvCard
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.comparisons.compareBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Root of the settings screen. It collects technical settings, the active server, the active
 * profile and the license snapshot, and keeps the selected pane and the restore-dialog flag in
 * remembered state. It then lays out a fixed side panel next to a lazy list whose items depend on
 * the selected pane. The two backup launchers are registered here so their results come back to
 * this composition. Both callbacks return early when the picker is cancelled (null Uri) or no
 * profile is active.
 */
@Composable
fun SettingsScreen(vm: AppViewModel, nav: NavHostController) {
    val technical by vm.technical.collectAsStateWithLifecycle()
    val server by vm.activeServer.collectAsStateWithLifecycle()
    val profile by vm.activeProfile.collectAsStateWithLifecycle()
    val licenseState by vm.container.licensing.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember keeps the selected pane across recompositions but not after the screen leaves
    // composition, so returning to settings reopens ACCOUNT.
    var pane by remember { mutableStateOf(SettingsPane.ACCOUNT) }
    var restartEditor by remember { mutableStateOf(false) }

    // CreateDocument is built with the JSON MIME type. The suggested file name comes later from
    // exportImportButtons. The work runs in rememberCoroutineScope, so it is cancelled if the
    // screen leaves composition before the write ends.
    val backupExporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // profile is a delegated local, so this read happens when the picker result arrives, not
        // when the launcher was registered. With no active profile the chosen document is left
        // untouched.
        val p = profile ?: return@rememberLauncherForActivityResult
        scope.launch {
            // runCatching covers the export, the stream opening and the write. Any exception
            // becomes a notification with its message, or with the fixed fallback text when the
            // message is null, instead of ending the coroutine.
            runCatching {
                val payload = vm.container.backup.exportAsJson(p.id)
                // The payload is written as UTF-8 bytes. use closes the stream even when write
                // throws, and that exception then reaches onFailure.
                context.contentResolver.openOutputStream(uri)?.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                vm.notify("Backup exportado com sucesso.")
            }.onFailure { error ->
                vm.notify(error.message ?: "Falha ao exportar backup.")
            }
        }
    }
    // OpenDocument receives an array of accepted MIME types when launched; exportImportButtons
    // passes JSON and plain text.
    val backupImporter = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val p = profile ?: return@rememberLauncherForActivityResult
        scope.launch {
            runCatching {
                // If the resolver gives no stream, the safe-call chain yields null and error()
                // throws an IllegalStateException. Its message, "Arquivo vazio.", is what the user
                // then sees.
                val json = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                    ?: error("Arquivo vazio.")
                // importJson only runs once the whole file is in memory as one string. Its
                // failures are reported through the same onFailure branch as read errors.
                vm.container.backup.importJson(p.id, json)
                vm.notify("Backup importado com sucesso.")
            }.onFailure { error ->
                vm.notify(error.message ?: "Falha ao importar backup.")
            }
        }
    }

    // The navigation bar sits above a row that fills the rest of the screen with the pane list and
    // the pane content.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MainNav(nav, "settings")
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The side panel has a fixed 300dp width. panelContent reports the chosen pane through
            // the lambda, and assigning pane recomposes the LazyColumn with that pane's items.
            TvPanel(Modifier.width(300.dp).fillMaxHeight()) {
                panelContent(server, pane, { pane = it })
            }
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentPadding = PaddingValues(bottom = 36.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Values are passed as this composition's snapshots. lazyListContent wraps some of
                // them in new State objects, so its items see fresh values only when
                // SettingsScreen recomposes. The restore callback only raises restartEditor.
                lazyListContent(pane, nav, server, profile, vm, technical, licenseState, scope, backupExporter, backupImporter, { restartEditor = true }, context)
            }
        }
    }

    // The restore dialog is composed only while restartEditor is true. Dismissing it, Cancel and
    // Confirm all lower the flag through setter lambdas wrapped in FlagState, and Confirm also
    // launches the restore for the current profile.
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

// Sync is only offered when a server profile is selected.
@Composable
private fun RowScope.SettingsActionRow(
    controller: NavHostController,
    state: State<ServerProfileEntity?>,
) {
    // "servers" and "profiles" are literal route strings. The sync route is built by Routes.sync
    // from the selected server's id.
    FocusButton("Servidores", onClick = { controller.navigate("servers") })
    // state.value is read during composition, so the sync button appears or disappears whenever
    // the given State's server changes between null and non-null.
    state.value?.let { server ->
        FocusButton("Sincronizar agora", onClick = { controller.navigate(Routes.sync(server.id)) })
    }
    FocusButton("Perfis", onClick = { controller.navigate("profiles") })
}

/**
 * Adds exactly one lazy item. The profile is read from the State inside that item, so the item
 * follows whichever State object the caller passes.
 */
private fun LazyListScope.CurrentProfileItem(
    state: State<UserProfileEntity?>,
) {
    item {
        SettingsPanel("Perfil atual") {
            CurrentProfileContent(state)
        }
    }
}

@Composable
private fun ColumnScope.CurrentProfileContent(state: State<UserProfileEntity?>) {
    // A null user shows the generic "Perfil padrão" label instead of a name.
    val user = state.value
    Text(
        user?.name ?: "Perfil padrão",
        color = AppColors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        "Favoritos, histórico e continuar assistindo são separados por perfil.",
        color = AppColors.textSecondary,
    )
}

private fun LazyListScope.LicensingSettingsItem(
    model: AppViewModel,
    state: State<LicenseSnapshot>,
) {
    item {
        SettingsPanel("Licenciamento do AldeTra") {
            LicensingSettingsContent(model, state)
        }
    }
}

@Composable
private fun ColumnScope.LicensingSettingsContent(
    model: AppViewModel,
    state: State<LicenseSnapshot>,
) {
    val license = state.value
    // Only TRIAL and ACTIVE get translated titles. Any other LicenseCode shows its enum constant
    // name exactly as declared.
    val title = when (license.code) {
        LicenseCode.TRIAL -> "Teste gratuito"
        LicenseCode.ACTIVE -> "Licença ativa"
        else -> license.code.name
    }
    Text(title, color = AppColors.primary, style = MaterialTheme.typography.titleLarge)
    // The device code block is shown only when the snapshot carries an activationCode.
    license.activationCode?.let {
        Spacer(Modifier.height(8.dp))
        Text("Código do aparelho", color = AppColors.textSecondary)
        Text(it, color = AppColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
    }
    // The expiry line appears only when expiresAtEpochMs is non-null. It is formatted by
    // licenseDate with the pt-BR day/month/year pattern.
    license.expiresAtEpochMs?.let { ms ->
        Spacer(Modifier.height(8.dp))
        Text("Validade: ${licenseDate(ms)}", color = AppColors.textSecondary)
    }
    // fromCache marks a snapshot that was not freshly validated; it adds a warning-coloured line
    // under the other details.
    if (license.fromCache) {
        Spacer(Modifier.height(6.dp))
        Text("Usando validação assinada em cache (grace period).", color = AppColors.warning)
    }
    Spacer(Modifier.height(12.dp))
    // refreshNow is called straight from the click handler. Any new snapshot reaches this panel
    // through licensing.state, which SettingsScreen collects and passes down again.
    FocusButton("Verificar licença agora", onClick = {
        model.container.licensing.refreshNow()
    })
    Spacer(Modifier.height(8.dp))
    Text(
        "A licença do aplicativo é independente das credenciais e do servidor Xtream.",
        color = AppColors.textSecondary,
    )
}

/**
 * Adds the single item of the STARTUP pane; the buttons inside read the settings through the given
 * State.
 */
private fun LazyListScope.HomePageSettingsItem(
    model: AppViewModel,
    state: State<TechnicalSettings>,
) {
    item {
        SettingsPanel("Página inicial do app") {
            startupDestinationContent(model, state)
        }
    }
}

// The startup destination buttons and the quality and codec preference panels.

@Composable fun ColumnScope.startupDestinationContent(model: AppViewModel, state: State<TechnicalSettings>) {
    Text("Escolha o que o AldeTra deve abrir depois que a biblioteca estiver pronta.", color = AppColors.textSecondary)
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Each button copies the settings read at click time and changes only startupDestination.
        // For example, with quality set and HOME selected, tapping "Último canal" sends the same
        // quality with LAST_CHANNEL. selected is computed from the value at composition.
        FocusButton("Guia Início", { model.updateSettings(currentSettings(state).copy(startupDestination = StartupDestination.HOME)) }, selected = currentSettings(state).startupDestination == StartupDestination.HOME)
        FocusButton("Guia TV", { model.updateSettings(currentSettings(state).copy(startupDestination = StartupDestination.LIVE)) }, selected = currentSettings(state).startupDestination == StartupDestination.LIVE)
        FocusButton("Último canal", { model.updateSettings(currentSettings(state).copy(startupDestination = StartupDestination.LAST_CHANNEL)) }, selected = currentSettings(state).startupDestination == StartupDestination.LAST_CHANNEL)
    }
}

/**
 * One button per QualityPreference entry, in declaration order. A LazyRow is used so the row
 * scrolls horizontally when the entries are wider than the panel.
 */
@Composable fun LazyItemScope.qualityPreferenceItem(model: AppViewModel, state: State<TechnicalSettings>) {
    SettingsPanel("Qualidade preferida") {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(QualityPreference.entries) { quality ->
                FocusButton(quality.label, {
                    // Settings are re-read when the button is clicked and only quality is
                    // replaced, so changes made elsewhere since the last composition are kept.
                    model.updateSettings(currentSettings(state).copy(quality = quality))
                }, selected = currentSettings(state).quality == quality)
            }
        }
    }
}

/**
 * Wraps the codec buttons in a titled panel; codecPreferenceContent only forwards to CodecButtons.
 */
@Composable fun LazyItemScope.codecPreferenceItem(model: AppViewModel, state: State<TechnicalSettings>) {
    SettingsPanel("Codec preferido") { codecPreferenceContent(model, state) }
}

// Codec choice row and playback option toggles, each writing its change back to the model.
@Composable
private fun ColumnScope.CodecButtons(model: AppViewModel, state: State<TechnicalSettings>) {
    // A plain Row composes every CodecPreference entry at once and labels each with its enum
    // constant name. The selected button is the one equal to the codec at composition.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        CodecPreference.entries.forEach { codec -> FocusButton(codec.name, { model.updateSettings(currentSettings(state).copy(codec = codec)) }, selected = currentSettings(state).codec == codec) }
    }
}

/**
 * Like the five toggles after it, checked comes from the settings at composition. The change
 * callback re-reads the State when it fires and copies it with only its own Boolean field
 * replaced.
 */
@Composable private fun LazyItemScope.RegionalFallbackToggle(model: AppViewModel, state: State<TechnicalSettings>) {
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
    // This is the only playback toggle without a description; it passes null where the others pass
    // explanatory text.
    TvSettingToggle("Mostrar qualidade no overlay", null, currentSettings(state).showQuality, onCheckedChange={model.updateSettings(currentSettings(state).copy(showQuality=it))})
}

/**
 * Backup panel body: export, import and restore buttons above a note about what export leaves out.
 */
@Composable
private fun ColumnScope.exportImportSection(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    profile: State<UserProfileEntity?>,
    restoreRequest: MutableState<Boolean>
) {
    // Resolves to the private SettingsActionRow that takes a content lambda (a Row spaced 10dp),
    // not the RowScope overload that takes a controller and a server State.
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
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    profile: State<UserProfileEntity?>,
    restoreRequest: MutableState<Boolean>
) {
    // The launcher is launched with the suggested file name. remember is keyed on the launcher, so
    // the lambda is rebuilt only if a different launcher is passed.
    val onExport = remember(exportLauncher) {
        { exportLauncher.launch("aldetra-customizacoes.json") }
    }
    // All three buttons are disabled while no profile is active. This matches the launcher
    // callbacks and the restore confirm, which do nothing without a profile.
    FocusButton("Exportar", onExport, enabled = profile.value != null)
    val onImport = remember(importLauncher) {
        { importLauncher.launch(arrayOf("application/json", "text/plain")) }
    }
    FocusButton("Importar", onImport, enabled = profile.value != null)
    // Setting the flag to true asks the owner to show the restore dialog. From SettingsScreen the
    // flag is a FlagState that turns true into a call to onRestore.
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
    // hasPin() is a plain call evaluated on each composition, not an observed State, so the text
    // reflects the PIN as it was when this panel last recomposed.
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
    // The navigation lambda is remembered per controller, so recomposition does not allocate a new
    // click handler.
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
    // Diagnostics panel holding three navigation buttons.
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
    // Each diagnostics button navigates to a literal route string. Its lambda is remembered
    // against the controller, like the other navigation buttons in this file.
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

/**
 * Panel for clearing cached data. The server may be null, in which case only the image cache
 * action is offered.
 */
@Composable
private fun LazyItemScope.temporaryDataItem(
    context: Context,
    server: ServerProfileEntity?,
    scope: CoroutineScope,
    model: AppViewModel
) {
    SettingsPanel("Dados temporários") {
        SettingsPanelActions(context, server, scope, model)
    }
}

@Composable
private fun SettingsPanelActions(
    context: Context,
    selectedServer: ServerProfileEntity?,
    scope: CoroutineScope,
    viewModel: AppViewModel,
) {
    SettingsActionRow {
        // Clearing the EPG needs a server, so the button is shown only when one is selected. The
        // call runs in the coroutine scope passed in from SettingsScreen.
        if (selectedServer != null) {
            FocusButton("Limpar EPG", onClick = { scope.launch { viewModel.clearEpgCache(selectedServer) } })
        }
        // deleteRecursively removes the image_cache folder under the app cache directory.
        // runCatching swallows any exception, and the toast is shown whatever the outcome.
        FocusButton("Limpar cache de imagens", onClick = { runCatching { context.cacheDir.resolve("image_cache").deleteRecursively() }; Toast.makeText(context, "Cache de imagens limpo", Toast.LENGTH_SHORT).show() })
    }
    Spacer(Modifier.height(8.dp))
    // The note limits these actions to caches; favourites, history and customisations are stored
    // elsewhere and stay.
    Text("Favoritos, histórico e personalizações não são removidos por estas ações.", color = AppColors.textSecondary)
}

// Confirm button of the restore dialog: closes it, then restores for the user current at click time.
@Composable
private fun RestoreConfirmButton(
    showRestoreDialog: MutableState<Boolean>,
    currentUser: State<UserProfileEntity?>,
    scope: CoroutineScope,
    viewModel: AppViewModel,
) {
    // The dialog closes first. Then restoreUserDefaults is launched for the user held in
    // currentUser at click time, and with a null user nothing else happens. From SettingsScreen,
    // currentUser comes from rememberUpdatedState, so it holds the latest profile.
    FocusButton("Restaurar", onClick = {
        showRestoreDialog.value = false
        currentUser.value?.let { user -> scope.launch { viewModel.restoreUserDefaults(user) } }
    })
}

@Composable
private fun RestoreDismissButton(showRestoreDialog: MutableState<Boolean>) {
    // Cancel only lowers the dialog flag; no data is touched.
    FocusButton("Cancelar", onClick = { showRestoreDialog.value = false })
}

// Formats an epoch-millis timestamp as a pt-BR date and time.
private fun licenseDate(ms: Long): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(ms))

/**
 * Shared frame for most settings and parental panels: a full-width TvPanel, a large title, a 12dp
 * gap and then the caller's content in the panel's ColumnScope.
 */
@Composable
fun SettingsPanel(title: String, content: @Composable ColumnScope.() -> Unit) {
    TvPanel(Modifier.fillMaxWidth()) {
        Text(title, color = AppColors.textPrimary, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/**
 * Horizontal row for action buttons, spaced 10dp and centred vertically, used by several panels so
 * their buttons line up alike.
 */
@Composable
private fun SettingsActionRow(content: @Composable RowScope.() -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * Profiles screen: a row of profile cards, then three panels for creating a profile, source
 * management and parental control. The typed name and the child flag live in plain remembered
 * state. Three FocusRequesters chain D-pad focus through the form from the name field to the child
 * toggle to the create button.
 */
@Composable
fun ProfilesScreen(vm: AppViewModel, nav: NavHostController) {
    val profiles by vm.profiles.collectAsStateWithLifecycle()
    val active by vm.activeProfile.collectAsStateWithLifecycle()
    val name = remember { mutableStateOf("") }
    val kids = remember { mutableStateOf(false) }
    val nameFocus = remember { FocusRequester() }
    val kidsFocus = remember { FocusRequester() }
    val addFocus = remember { FocusRequester() }

    Column(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 26.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { TvPageHeader("Perfis e controle parental", "Favoritos, histórico e continuar assistindo permanecem separados por perfil."); Spacer(Modifier.weight(1f)); FocusButton("Voltar", { nav.popBackStack() }) }
        Spacer(Modifier.height(18.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Cards are keyed by profile id so each keeps its identity when the list changes. The
            // active profile gets a "• Atual" suffix, and a click calls selectProfile.
            items(profiles, key = { it.id }) { profile ->
                TvCard(if (profile.id == active?.id) "${profile.name}  •  Atual" else profile.name, if (profile.isKids) "Perfil infantil" else "Perfil padrão", modifier = Modifier.width(220.dp), onClick = { vm.selectProfile(profile) })
            }
        }
        Spacer(Modifier.height(22.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            TvPanel(Modifier.weight(1f)) {
                profilesNewProfileSection(nameFocus, kidsFocus, vm, addFocus, name, kids)
            }
            TvPanel(Modifier.weight(1f)) {
                SectionTitle("Dados e sessão")
                Text("Use o gerenciador de fontes para alterar login, senha, URL ou remover uma conta.", color = Color(0xFFCBD5E1), maxLines = 3, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(14.dp))
                FocusButton("Gerenciar fontes", { nav.navigate("servers") })
                Spacer(Modifier.height(10.dp))
                // Sync runs through the view model; this panel does not show its progress.
                FocusButton("Sincronizar fontes", { vm.syncSelectedSources() })
            }
            TvPanel(Modifier.weight(1f)) { profilesParentalSection(vm, nav) }
        }
    }
}

/**
 * Form for a new profile. The name field's downFocus goes to the child toggle. The toggle's
 * focusProperties send up to the name field and down to the create button, and the button's up
 * goes back to the toggle. Without them D-pad movement would follow layout order.
 */
@Composable
private fun ColumnScope.profilesNewProfileSection(
    nameFocus: FocusRequester,
    childFocus: FocusRequester,
    model: AppViewModel,
    createFocus: FocusRequester,
    name: MutableState<String>,
    child: MutableState<Boolean>,
) {
    Text("Novo perfil", color = AppColors.textPrimary, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(12.dp))
    // The onValueChange lambda is remembered without keys; it writes into the name State passed by
    // ProfilesScreen, which is itself remembered for the screen's lifetime.
    TvTextField(profileNameValue(name), remember { { setProfileName(name, it) } }, "Nome", Modifier.fillMaxWidth(), focusRequester = nameFocus, downFocus = childFocus)
    Spacer(Modifier.height(10.dp))
    // The child flag only labels the profile. Its state is read through profileChildFlag and
    // written through setProfileChildFlag.
    TvSettingToggle(
        title = "Perfil infantil",
        subtitle = "Identifica o perfil como infantil; os bloqueios continuam sob seu controle.",
        checked = profileChildFlag(child),
        modifier = Modifier.focusRequester(childFocus).focusProperties {
            up = nameFocus
            down = createFocus
        },
        onCheckedChange = remember { { setProfileChildFlag(child, it) } },
    )
    Spacer(Modifier.height(12.dp))
    FocusButton(
        label = "Criar perfil",
        onClick = remember(model) {
            {
                // The blank check repeats the button's enabled rule, in case the click arrives
                // after the name changed. The name is trimmed before creation: "  Ana " creates
                // "Ana", and "   " does nothing. Both fields are reset after the create call.
                if (profileNameValue(name).isNotBlank()) {
                    model.createProfile(profileNameValue(name).trim(), profileChildFlag(child))
                    setProfileName(name, "")
                    setProfileChildFlag(child, false)
                }
            }
        },
        modifier = Modifier.focusRequester(createFocus).focusProperties { up = childFocus },
        enabled = profileNameValue(name).isNotBlank(),
    )
}

/**
 * Parental summary on the profiles screen. It shows whether a PIN exists and links to the adult
 * content screen where blocks are managed.
 */
@Composable
private fun ColumnScope.profilesParentalSection(
    model: AppViewModel,
    nav: NavHostController,
) {
    Text("Controle parental", color = AppColors.textPrimary, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(12.dp))
    // hasPin() is called twice per composition, once for the text and once for the colour; both
    // calls run in the same composition pass.
    Text(
        text = if (model.container.pinManager.hasPin()) "PIN configurado" else "PIN não configurado",
        color = if (model.container.pinManager.hasPin()) AppColors.success else AppColors.warning,
    )
    Text(
        "PIN, categorias bloqueadas e canais individuais são configurados em Conteúdos adultos.",
        modifier = Modifier.padding(top = 6.dp),
        color = AppColors.textSecondary,
    )
    Spacer(Modifier.height(12.dp))
    FocusButton("Configurar conteúdos adultos", remember(nav) { { nav.navigate("adult-content") } })
}

private data class AdultSubcategoryRow(
    val id: String,
    val title: String,
    val subtitle: String,
    val enabled: Boolean,
)

/**
 * Adult content screen. It gathers live, custom, VOD and series categories, channels and their
 * customisations, and the parental session state. It filters catch-all categories and searches
 * channels, then builds one lazy list of PIN settings, list options and a block row for each
 * entity. The admin session key ties unlocks to the active profile, and a PIN dialog appears while
 * the view model reports a pending unlock request.
 */
@Composable
fun AdultContentScreen(vm: AppViewModel, nav: NavHostController) {
    val activeProfile by vm.activeProfile.collectAsStateWithLifecycle()
    val activeServer by vm.activeServer.collectAsStateWithLifecycle()
    val liveCategories by vm.liveCategories.collectAsStateWithLifecycle()
    val customCategories by vm.customCategories.collectAsStateWithLifecycle()
    val live by vm.live.collectAsStateWithLifecycle()
    /**
     * The VOD and series flows are rebuilt only when the server id changes. With no server,
     * flowOf(emptyList()) is used, so both sections stay empty. collectAsState starts from an
     * empty list until the first emission.
     */
    val vodCategoriesFlow = remember(activeServer?.id) {
        activeServer?.let { vm.container.library.movieCategories(it.id) } ?: flowOf(emptyList())
    }
    val seriesCategoriesFlow = remember(activeServer?.id) {
        activeServer?.let { vm.container.library.seriesCategories(it.id) } ?: flowOf(emptyList())
    }
    val vodCategories by vodCategoriesFlow.collectAsState(initial = emptyList())
    val seriesCategories by seriesCategoriesFlow.collectAsState(initial = emptyList())
    // Catch-all pseudo categories such as "todos" / "all" are not offered for blocking
    val filteredVodCategories = remember(vodCategories) {
        // Names are trimmed and lowercased before the set lookup, so " All Movies " becomes "all
        // movies" and is left out. The series set differs and covers both accented and unaccented
        // spellings.
        vodCategories.filter { it.name.trim().lowercase() !in setOf("todos", "todas", "all", "all movies", "todos os filmes") }
    }
    val filteredSeriesCategories = remember(seriesCategories) {
        seriesCategories.filter { it.name.trim().lowercase() !in setOf("todos", "todas", "all", "all series", "todas as séries", "todas as series") }
    }
    val channelCustomizations by vm.channelCustomizations.collectAsStateWithLifecycle()
    val pinManager = vm.container.pinManager
    val context = LocalContext.current
    val technical by vm.technical.collectAsStateWithLifecycle()
    val parentalUnlocks by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
    /**
     * The key has the form "<profileId>:PARENTAL_ADMIN", or "default:PARENTAL_ADMIN" with no
     * profile; a profile with id "p1" gives "p1:PARENTAL_ADMIN". The session counts as unlocked
     * only while this exact key is in parentalSessionUnlocks.
     */
    val parentalKey = remember(activeProfile?.id) { "${activeProfile?.id ?: "default"}:PARENTAL_ADMIN" }
    val parentalUnlocked = parentalKey in parentalUnlocks
    /**
     * pinManager is queried once, at first composition. Afterwards this State changes only through
     * saveNewPin and the remove-PIN handler, which both write it.
     */
    val hasPin = remember { mutableStateOf(pinManager.hasPin()) }
    val newPin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val searchState = remember { mutableStateOf("") }
    val search by searchState
    val unlockRequested by vm.parentalUnlockRequested.collectAsStateWithLifecycle()
    /**
     * The dialog is composed whenever the view model flags a pending unlock, ahead of the screen
     * layout. AlertDialog draws in its own window, so its position in the tree does not affect the
     * layout.
     */
    if (unlockRequested) ParentalSessionPinDialog(vm, parentalKey)
    /**
     * These flows are collected a second time as State objects because the list builder and the
     * item classes take State parameters. Delegated by values cannot be passed on as State.
     */
    val technicalState = vm.technical.collectAsStateWithLifecycle()
    val customCategoriesState = vm.customCategories.collectAsStateWithLifecycle()
    val profileState = vm.activeProfile.collectAsStateWithLifecycle()
    val liveCategoriesState = vm.liveCategories.collectAsStateWithLifecycle()
    val serverState = vm.activeServer.collectAsStateWithLifecycle()
    /**
     * associateBy keeps the last customisation when two share the same logicalChannelId. Lookups
     * use the channel's id.
     */
    val customizationByLogicalId = remember(channelCustomizations) {
        channelCustomizations.associateBy { it.logicalChannelId }
    }
    val channels = live
    /**
     * The query is trimmed, and a blank query keeps every channel. Otherwise a channel matches
     * when its custom name or its display name contains the query, ignoring case. For a channel
     * shown as "Canal X" with custom name "Meu Canal", "meu" matches through the custom name and
     * "x" through the display name.
     */
    val filteredChannels = remember(channels, search, customizationByLogicalId) {
        val query = search.trim()
        if (query.isBlank()) {
            channels
        } else {
            channels.filter { channel ->
                val customization = customizationByLogicalId[channel.id]
                (customization?.customName ?: channel.displayName).contains(query, ignoreCase = true) ||
                    channel.displayName.contains(query, ignoreCase = true)
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvPageHeader("Conteúdos adultos", "Defina o PIN e escolha categorias de TV, filmes e séries que exigirão desbloqueio.")
            Spacer(Modifier.weight(1f))
            FocusButton(
                "Voltar",
                onClick = {
                    nav.popBackStack()
                },
            )
        }
        Spacer(Modifier.height(16.dp))
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The list builder adds PIN settings, list options and the category and channel
            // sections. The protected-content panel is added last, and hasPin goes in as a
            // read-only State.
            adultContentListItems(filteredVodCategories, filteredSeriesCategories, filteredChannels, hasPin, newPin, confirmPin, pinManager, context, vm, technicalState, parentalUnlocked, customCategoriesState, parentalKey, profileState, liveCategoriesState, serverState, searchState, customizationByLogicalId)
            item { PinProtectedContentItem(vm, hasPin, parentalUnlocked) }
        }
    }
}

// PIN form and its actions of the AdultContentScreen settings, and the lazy item
// that hosts the protected-content panel.

@Composable
private fun ColumnScope.PinSettingsContent(configured: MutableState<Boolean>, pin: MutableState<String>, confirm: MutableState<String>, pinManager: PinManager, context: Context, model: AppViewModel) {
    // Shows whether a PIN is configured, based on the shared configured State rather than a new
    // query to pinManager.
    Text(text = if (configured.value) "PIN configurado" else "Nenhum PIN configurado", color = if (configured.value) AppColors.success else AppColors.warning, style = MaterialTheme.typography.titleMedium)
    Text("Em instalações novas, o PIN inicial é 1234. Recomendamos alterá-lo.", color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Both fields keep only digits and at most 8 of them, so typing "12a3456789" leaves
        // "12345678". The first field is labelled "Novo PIN" once a PIN exists.
        TvTextField(pin.value, { pin.value = it.filter { c -> c.isDigit() }.take(8) }, if (configured.value) "Novo PIN" else "PIN", visualTransformation = PasswordVisualTransformation(), modifier = Modifier.weight(1f))
        TvTextField(confirm.value, { confirm.value = it.filter { c -> c.isDigit() }.take(8) }, "Confirmar PIN", visualTransformation = PasswordVisualTransformation(), modifier = Modifier.weight(1f))
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        if (configured.value) {
            // Change and set are enabled once both fields hold 4 to 8 digits. Equality of the two
            // fields is checked only inside saveNewPin, which shows a toast when they differ.
            ParentalActionButton("Alterar PIN", pinManager, { saveNewPin(context, pin, confirm, pinManager, model, configured) }, enabled = pin.value.length in 4..8 && confirm.value.length in 4..8)
            ParentalActionButton("Remover PIN", pinManager, {
                // Removal clears the stored PIN, marks the form unconfigured, empties both fields
                // and clears the session unlocks. An authorised admin session therefore ends
                // together with the PIN.
                pinManager.clear(); configured.value = false; pin.value = ""; confirm.value = ""; model.clearParentalSessionUnlocks()
                Toast.makeText(context, "PIN removido; os bloqueios ficam inativos até definir outro PIN", Toast.LENGTH_LONG).show()
            })
        } else {
            // With no PIN yet, a plain FocusButton runs the same saveNewPin path as "Alterar PIN".
            FocusButton("Definir PIN", { saveNewPin(context, pin, confirm, pinManager, model, configured) }, enabled = pin.value.length in 4..8 && confirm.value.length in 4..8)
        }
    }
}

@Composable
private fun LazyItemScope.PinProtectedContentItem(model: AppViewModel, configured: State<Boolean>, adultContentAllowed: Boolean) {
    SettingsPanel("Exibição de conteúdo protegido") {
        if (configured.value) {
            Text(
                if (adultContentAllowed) "Bloqueios infantis e para adolescentes estão desativados nesta conta até a sessão ser bloqueada manualmente."
                else "Conteúdo infantil e para adolescentes continua escondido até aplicar o PIN.",
                color = if (adultContentAllowed) AppColors.success else AppColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            FocusButton(
                label = if (adultContentAllowed) "Bloquear agora" else "Exibir conteúdo protegido",
                onClick = {
                    if (adultContentAllowed) model.clearParentalSessionUnlocks() else model.requestParentalSessionUnlock()
                },
                detail = if (adultContentAllowed) "Protege imediatamente este conteúdo novamente"
                else "Solicita o PIN apenas para o bloqueio atual deste perfil"
            )
        } else {
            Text(
                "O PIN não foi configurado corretamente. Conteúdo infantil e para adolescentes continua escondido.",
                color = AppColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * List options of the adult content screen: the hide-blocked toggle and, for an authorised
 * session, a note that further changes will not ask for the PIN.
 */
@Composable
fun ColumnScope.adultContentPanelContent(
    model: AppViewModel,
    state: State<TechnicalSettings>,
    sessionAuthorized: Boolean
) {
    // The toggle re-reads the settings when changed and replaces only hideBlockedContent, keeping
    // every other technical setting.
    TvSettingToggle(
        "Ocultar conteúdos bloqueados",
        "Quando ativado, categorias e itens bloqueados deixam de aparecer nas listas. O bloqueio continua ativo mesmo quando oculto.",
        adultContentSettings(state).hideBlockedContent,
        onChange = { hide ->
            model.updateSettings(adultContentSettings(state).copy(hideBlockedContent = hide))
        }
    )
    if (sessionAuthorized) {
        Text("Sessão de configuração autorizada: novos bloqueios/desbloqueios não pedirão o PIN novamente até o app ser encerrado ou o PIN ser alterado.", color = AppColors.success, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Header of the channel section. It holds a search field bound to the shared search State, and a
 * count of channels that passed the current filter; three matches show "3 canais encontrados".
 */
@Composable
fun LazyItemScope.adultContentChannelItems(channels: List<CanonicalChannelEntity>, state: MutableState<String>) {
    SectionTitle("TV ao vivo — canais individuais")
    TvTextField(adultContentSearch(state), {
        setAdultContentSearch(state, it)
    }, "Filtrar pelo nome do canal", Modifier.fillMaxWidth(), placeholder = "Ex.: Adult, Playboy, Canal X")
    Text("${channels.size} canais encontrados", color = AppColors.textSecondary, modifier = Modifier.padding(top = 6.dp))
}

/**
 * The prefixes keep lazy keys unique across sections of the same list, which Compose requires. A
 * custom category and a server category both with id "a" become "custom:a" and "server:a".
 */
fun adultContentCustomKey(it: CustomCategoryEntity) = "custom:${it.id}"

fun adultContentServerKey(it: RawLiveCategoryEntity) = "server:${it.categoryId}"

fun adultContentVodKey(it: VodCategoryEntity) = "vodcat:${it.categoryId}"

fun adultContentSeriesKey(it: SeriesCategoryEntity) = "seriescat:${it.categoryId}"

fun adultContentChannelKey(it: CanonicalChannelEntity) = "channel:${it.id}"

/**
 * Block row for one entity. The blocked State is remembered against profile, type and id, so a row
 * reused for another entity starts unblocked until its own value loads. The LaunchedEffect
 * restarts when any of the three changes and overwrites the flag with the repository's answer.
 */
@Composable
private fun ParentalBlockRow(vm: AppViewModel, profileId: String?, entityType: String, entityId: String, displayName: String, pinConfigured: Boolean, parentalAdminAuthorized: Boolean, onTrustedAdminToggle: () -> Unit) {
    val scope = rememberCoroutineScope()
    val blocked = remember(profileId, entityType, entityId) { mutableStateOf(false) }
    // Without a profile nothing counts as blocked
    LaunchedEffect(profileId, entityType, entityId) {
        // With a null profile the let yields null, null == true is false, and the row stays
        // unblocked without querying the repository.
        setParentalBlocked(blocked, profileId?.let { vm.container.library.isBlocked(it, entityType, entityId) } == true)
    }
    TvPanel(Modifier.fillMaxWidth()) {
        parentalBlockRowContent(vm, profileId, scope, blocked, entityType, entityId, pinConfigured, parentalAdminAuthorized, onTrustedAdminToggle, displayName, this)
    }
}

private fun isParentalBlocked(state: MutableState<Boolean>) = state.value

private fun setParentalBlocked(state: MutableState<Boolean>, block: Boolean) {
    state.value = block
}

// Lists live categories sorted by their saved customisation, with a header, a back button and a panel.
@Composable
fun CategoriesScreen(vm: AppViewModel, nav: NavHostController) {
    val cats by vm.liveCategories.collectAsStateWithLifecycle()
    val customizations by vm.categoryCustomizations.collectAsStateWithLifecycle()
    // Kept as a State object because listContent reads the custom categories from a State.
    val custom = vm.customCategories.collectAsStateWithLifecycle()
    // Plain remember keeps the typed category name across recompositions but drops it when the screen
    // leaves composition.
    val newCategoryName = remember { mutableStateOf("") }
    // Customisations are keyed by the raw category id they belong to; a duplicate id keeps the
    // last entry.
    val custMap = remember(customizations) { customizations.associateBy { it.rawCategoryId } }

    // Saved sort order first, then the custom name or the original name
    val sortedCats = remember(cats, customizations) {
        // The sort uses sortOrder first, with 0 when there is no customisation, then the custom
        // name or the server name. Take "Esportes" (no customisation), "Abertos" (custom name,
        // sortOrder 0) and one with sortOrder 2: the order is "Abertos", "Esportes", then the
        // sortOrder 2 category.
        cats.sortedWith(compareBy({ custMap[it.categoryId]?.sortOrder ?: 0 }, { custMap[it.categoryId]?.customName ?: it.name }))
    }

    Column(Modifier.fillMaxSize().padding(30.dp, 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { TvPageHeader("Categorias / Minha TV", "Selecione uma categoria para renomear ou alterar sua visibilidade."); Spacer(Modifier.weight(1f)); FocusButton("Voltar", { nav.popBackStack() }) }
        Spacer(Modifier.height(14.dp))
        // This is the three-argument panelContent that wraps newCategoryPanel, not the ColumnScope
        // overload that draws the settings side panel.
        TvPanel(Modifier.fillMaxWidth()) { panelContent(vm, newCategoryName, this) }
        Spacer(Modifier.height(14.dp))
        // The list takes the remaining height through weight, so the header and the create panel
        // stay fixed while the categories scroll.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { listContent(sortedCats, custom, nav, custMap, this) }
    }
}

/**
 * Editor for one category. type is "custom" or "server", and categoryId is the custom id or the
 * server's raw id. The name and the hidden flag start from stored values and live in State that
 * resets when those stored values change. Saving or removing pops back to the previous screen.
 */
@Composable
fun CategoryEditorScreen(
    model: AppViewModel,
    controller: NavHostController,
    type: String,
    categoryId: String
) {
    val liveCategories by model.liveCategories.collectAsStateWithLifecycle()
    val customizations by model.categoryCustomizations.collectAsStateWithLifecycle()
    val customCategories by model.customCategories.collectAsStateWithLifecycle()
    val active by model.activeServer.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Each lookup applies only to its own type; otherwise it yields null, so exactly one source
    // can fill the form.
    val customized = remember(customCategories, type, categoryId) {
        if (type == "custom") customCategories.firstOrNull { it.id == categoryId } else null
    }
    val serverCategory = remember(liveCategories, type, categoryId) {
        if (type == "server") liveCategories.firstOrNull { it.categoryId == categoryId } else null
    }
    val serverCustomization = remember(customizations, type, categoryId) {
        if (type == "server") customizations.firstOrNull { it.rawCategoryId == categoryId } else null
    }
    // Precedence: the custom category's name, then the server customisation's custom name, then
    // the server's own name, then an empty string. A server "Sports" with custom name "Esportes"
    // starts as "Esportes".
    val initialName = customized?.name ?: serverCustomization?.customName ?: serverCategory?.name.orEmpty()
    val initialHidden = customized?.hidden ?: serverCustomization?.hidden ?: false
    // The remember keys include the initial values, so if a flow emits a different stored name or
    // hidden flag, the typed edits are replaced by the new stored value.
    val name = remember(type, categoryId, initialName) { mutableStateOf(initialName) }
    val hidden = remember(type, categoryId, initialHidden) { mutableStateOf(initialHidden) }
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 30.dp, vertical = 24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvPageHeader(
                "Editar categoria",
                when {
                    type == "server" -> "Categoria do servidor"
                    categoryId.endsWith(":my-tv") -> "Minha TV"
                    else -> "Categoria personalizada"
                }
            )
            Spacer(Modifier.weight(1f))
            FocusButton("Voltar", remember(controller) { { controller.popBackStack() } })
        }
        Spacer(Modifier.height(18.dp))
        // A custom or server id that no longer resolves shows an empty state with a back action.
        // Any other type string passes both checks and opens the editor with an empty name.
        if ((type == "custom" && customized == null) || (type == "server" && serverCategory == null)) {
            EmptyState(
                "Categoria não encontrada",
                "Ela pode ter sido removida ou o servidor atual foi alterado.",
                "Voltar",
                remember(controller) { { controller.popBackStack() } }
            )
        } else {
            TvPanel(Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("Nome exibido") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Ocultar categoria", modifier = Modifier.weight(1f))
                    Switch(checked = hidden.value, onCheckedChange = { hidden.value = it })
                }
                
                // Removal is offered only for server categories that still resolve.
                if (type == "server" && serverCategory != null) {
                    FocusButton("Remover dos disponíveis para esta playlist", {
                        scope.launch {
                            val cat = serverCategory
                            
                            // Garante que o canal "Minha TV" (ID 578CAB51BF15B7F7D8D9B03FADAA99C5) fique sempre visível
                            if (cat.categoryId.uppercase() == "578CAB51BF15B7F7D8D9B03FADAA99C5" || 
                                cat.name.contains(LibraryRepository.MY_TV_NAME, ignoreCase = true)) {
                                // A refused category gets a toast through model.getContext(), and
                                // the launch returns before any write, so neither the hidden
                                // override nor the deletion takes place.
                                Toast.makeText(
                                    model.getContext(),
                                    "A categoria 'Minha TV' não pode ser removida da lista.",
                                    Toast.LENGTH_SHORT
                                ).show()
                                return@launch
                            }

                            // 1. Salva override para esconder a categoria
                            model.setCategoryHidden(cat.serverId, cat.categoryId, cat.type, true)
                            // 2. Remove permanentemente a categoria e seus canais associados do cache local
                            model.container.library.deleteLiveCategoryPermanently(cat.serverId, cat.categoryId)
                            // 3. Volta para a tela anterior
                            controller.popBackStack()
                        }
                    }, enabled = true)
                }
                
                // For custom categories, saveCustomCategory receives the untrimmed name. For
                // server categories, the original server name goes to setCategoryName next to the
                // new one, and then the hidden flag is written. Any other type writes nothing and
                // only pops.
                FocusButton("Salvar alterações", {
                    scope.launch {
                        if (type == "custom" && customized != null) {
                            model.saveCustomCategory(customized.id, name.value, hidden.value)
                        } else if (type == "server") {
                            // The non-null assertion is reached only for type "server", and the
                            // not-found branch above already excludes a server type without a
                            // category.
                            model.setCategoryName(serverCategory!!.serverId, serverCategory.categoryId, serverCategory.type, name.value, serverCategory.name)
                            model.setCategoryHidden(serverCategory.serverId, serverCategory.categoryId, serverCategory.type, hidden.value)
                        }
                        // popBackStack runs after the suspend writes return, so the editor closes
                        // only once the saves have completed.
                        controller.popBackStack()
                    }
                }, enabled = name.value.isNotBlank(), primary = true)
            }
        }
    }
}

/**
 * checked comes from the settings at composition. The remembered callback reads settings.value
 * when it fires and replaces only autoplayNextEpisode.
 */
@Composable
private fun LazyItemScope.AutoplayNextEpisodeItem(model: AppViewModel, settings: State<TechnicalSettings>) {
    val checked = settings.value.autoplayNextEpisode
    val updateAutoplayNextEpisode = remember(model, settings) {
        { value: Boolean ->
            model.updateSettings(settings.value.copy(autoplayNextEpisode = value))
        }
    }
    TvSettingToggle("Próximo episódio automático", null, checked, null, updateAutoplayNextEpisode)
}

/**
 * General region panel for one server. "Automático" clears the region and each state code selects
 * that region, both in the given coroutine scope. The highlighted button reflects
 * entity.preferredRegion, so it moves once SettingsScreen receives the updated server.
 */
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

        // A null preferredRegion is shown as "Automático", the same label as the button that
        // clears it.
        val regionText = entity.preferredRegion ?: systemText
        Text("Selecionado: $regionText", color = AppColors.primary, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            item {
                val onClick = remember(scope, model, entity) {
                    {
                        // ClearServerRegion is a suspend function object. Invoking it with the
                        // launch's own scope runs setServerRegion(server.id, null). The trailing
                        // Unit gives the lambda the () -> Unit type FocusButton expects, instead
                        // of returning the Job.
                        scope.launch { ClearServerRegion(model, entity)(this) }
                        Unit
                    }
                }
                FocusButton("Automático", onClick, selected = entity.preferredRegion == null)
            }
            // Each code from BrazilianStates.codes is both the button label and the value stored.
            // The button is selected when it equals the server's preferredRegion.
            items(BrazilianStates.codes) { state ->
                val onClick = remember(scope, model, entity, state) {
                    {
                        // selectGeneralRegion receives the whole server entity and the code; the
                        // write goes through the view model, not straight to the repository.
                        scope.launch { model.selectGeneralRegion(entity, state) }
                        Unit
                    }
                }
                FocusButton(state, onClick, selected = entity.preferredRegion == state)
            }
        }
    }
}

/**
 * Organisation panel with links to the category list and to the mapping diagnostics.
 */
@Composable
private fun LazyItemScope.OrganizationItem(
    controller: NavHostController
) {
    SettingsPanel("Organização") {
        SettingsActionRow {
            val onCategories = remember(controller) { { controller.navigate("categories"); Unit } }
            FocusButton("Categorias / Minha TV", onCategories)
            val onMappings = remember(controller) { { controller.navigate("mapping-diagnostics"); Unit } }
            FocusButton("Mapeamentos", onMappings)
        }
    }
}

/**
 * Backup panel wrapper. The profile State and the restore flag come from lazyListContent, which
 * rebuilds them on each recomposition.
 */
@Composable
private fun LazyItemScope.BackupItem(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    profile: State<UserProfileEntity?>,
    restoreRequest: MutableState<Boolean>
) {
    SettingsPanel("Backup e restauração") {
        exportImportSection(exportLauncher, importLauncher, profile, restoreRequest)
    }
}

/**
 * The readers and setters from here on only read or write a State's value. Reading value during
 * composition subscribes the caller to that State, so the aliases near the end of the file keep
 * that behaviour.
 */
internal fun readBooleanState(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun setBooleanState(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readChannelFilterText(
    state: MutableState<String>,
): String = state.value

private fun readNewProfileName(
    state: MutableState<String>,
): String = state.value

private fun readEditedCategoryName(
    state: MutableState<String>,
): String = state.value

// Saves the PIN only when it has 4 to 8 digits and matches the confirmation.
private fun saveNewPin(
    context: Context,
    newPin: MutableState<String>,
    confirmPin: MutableState<String>,
    pinManager: PinManager,
    viewModel: AppViewModel,
    pinConfigured: MutableState<Boolean>,
) {
    // The save repeats the UI rules and adds the rest: 4 to 8 characters, digits only, and equal
    // to the confirmation. "1234" against "1235" shows the toast and stores nothing.
    if (newPin.value.length !in 4..8 || !newPin.value.all { it.isDigit() } || newPin.value != confirmPin.value) {
        Toast.makeText(context, "Os PINs devem ser iguais e ter de 4 a 8 dígitos", Toast.LENGTH_LONG).show()
        return
    }
    // setPin may throw, and the message is shown in a toast. On success both fields are cleared,
    // the form is marked configured and the session unlocks are cleared, so an earlier admin
    // authorisation does not carry over to the new PIN.
    runCatching {
        pinManager.setPin(newPin.value)
    }.onSuccess {
        newPin.value = ""
        confirmPin.value = ""
        setBooleanState(pinConfigured, true)
        viewModel.clearParentalSessionUnlocks()
        Toast.makeText(context, "PIN parental salvo", Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        Toast.makeText(
            context,
            "Não foi possível salvar o PIN neste dispositivo: ${error.message ?: "erro de segurança"}",
            Toast.LENGTH_LONG,
        ).show()
    }
}

/**
 * Pops one entry off the back stack of the given controller.
 */
internal fun adultContentNavigateBack(
    navController: NavHostController,
) {
    navController.popBackStack()
}

// Content of the adult content settings list.
internal fun LazyListScope.adultContentListItems(
    vodCategories: List<VodCategoryEntity>,
    seriesCategories: List<SeriesCategoryEntity>,
    filteredChannels: List<CanonicalChannelEntity>,
    hasPin: MutableState<Boolean>,
    newPin: MutableState<String>,
    confirmPin: MutableState<String>,
    pinManager: PinManager,
    context: Context,
    viewModel: AppViewModel,
    technicalState: State<TechnicalSettings>,
    parentalUnlocked: Boolean,
    customCategoriesState: State<List<CustomCategoryEntity>>,
    parentalKey: String,
    profileState: State<UserProfileEntity?>,
    liveCategoriesState: State<List<RawLiveCategoryEntity>>,
    serverState: State<ServerProfileEntity?>,
    searchState: MutableState<String>,
    customizationByLogicalId: Map<String, ChannelCustomizationEntity>,
) {
    // The sections come in a fixed order: PIN settings, list options, the live header and an
    // optional missing-PIN notice. Then come custom categories, server live categories, VOD and
    // series categories, and finally the channel search header with the filtered channels. Every
    // row key is prefixed by its section.
    item {
        PinSettingsPanel(hasPin, newPin, confirmPin, pinManager, context, viewModel)
    }
    item {
        AdultListsPanel(viewModel, technicalState, parentalUnlocked)
    }
    item {
        AdultContentLiveCategoriesHeader()
    }
    // The missing-PIN notice appears only while hasPin holds false. It sits between the live header
    // and the live rows.
    if (!readBooleanState(hasPin)) {
        item {
            AdultContentPinMissingNotice()
        }
    }
    // Custom categories are read from their State while the list is built, and keyed
    // "custom:<id>".
    items(adultCustomCategories(customCategoriesState), key = ::customCategoryKey) { category ->
        AdultCustomCategoryRow(category, viewModel, parentalUnlocked, parentalKey, profileState, hasPin)
    }
    // Server live categories are keyed "server:<categoryId>". Their block rows prefix the entity
    // id with the server id.
    items(adultLiveCategories(liveCategoriesState), key = ::liveCategoryKey) { category ->
        AdultLiveCategoryRow(category, viewModel, parentalUnlocked, parentalKey, serverState, profileState, hasPin)
    }
    item {
        AdultContentVodHeader()
    }
    // The VOD list arrives with catch-all names already removed by AdultContentScreen.
    items(vodCategories, key = ::vodCategoryKey) { category ->
        AdultVodCategoryRow(category, viewModel, parentalUnlocked, parentalKey, serverState, profileState, hasPin)
    }
    item {
        AdultContentSeriesHeader()
    }
    items(seriesCategories, key = ::seriesCategoryKey) { category ->
        AdultSeriesCategoryRow(category, viewModel, parentalUnlocked, parentalKey, serverState, profileState, hasPin)
    }
    item {
        AdultContentChannelsHeader(filteredChannels, searchState)
    }
    // Channels are already filtered by the search; the count in the header above and these rows
    // come from the same list.
    items(filteredChannels, key = ::channelKey) { channel ->
        AdultChannelRow(channel, customizationByLogicalId, viewModel, parentalUnlocked, parentalKey, profileState, hasPin)
    }
}

/**
 * Titled panel around the PIN form; all PIN state is owned by AdultContentScreen and shared with
 * the other rows.
 */
@Composable
internal fun LazyItemScope.PinSettingsPanel(
    state: MutableState<Boolean>,
    newPin: MutableState<String>,
    confirmPin: MutableState<String>,
    pinManager: PinManager,
    context: Context,
    viewModel: AppViewModel,
) {
    SettingsPanel("PIN parental") {
        PinSettingsPanelContent(state, newPin, confirmPin, pinManager, context, viewModel)
    }
}

// Panel for creating a new custom category from the typed name.
@Composable
private fun ColumnScope.newCategoryPanel(model: AppViewModel, newCategoryName: MutableState<String>) {
    // Form that creates a custom category from the typed name.
    Text("Criar categoria personalizada", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TvTextField(
            value = newCategoryName.value,
            onValueChange = { newCategoryName.value = it },
            placeholder = "Nome da categoria",
            modifier = Modifier.weight(1f),
        )
        // "Criar" is disabled while the name is blank. createCategoryFrom trims the name, so "
        // Kids " becomes "Kids", and empties the field only after the create call.
        FocusButton(
            text = "Criar",
            onClick = { createCategoryFrom(model, newCategoryName.value) { newCategoryName.value = "" } },
            enabled = newCategoryName.value.isNotBlank(),
        )
    }
}

/**
 * The blank check repeats the button's enabled rule, and clear runs only when a category was
 * actually requested.
 */
private fun createCategoryFrom(model: AppViewModel, name: String, clear: () -> Unit) {
    if (name.isNotBlank()) {
        model.createCategory(name.trim())
        clear()
    }
}

// Custom categories (if any) come first, followed by the categories reported by the server.
private fun LazyListScope.categoryListContent(
    serverCategories: List<RawLiveCategoryEntity>,
    customCategories: List<CustomCategoryEntity>,
    navController: NavHostController,
    channelCounts: Map<String, Int>,
) {
    // The custom header and rows are added only when at least one custom category exists. Rows are
    // sorted by name with case-sensitive string order. Custom rows show "<n> itens", server rows
    // just the number, and both default to 0 when the map lacks the id.
    if (customCategories.isNotEmpty()) {
        item { Text("Categorias personalizadas", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium) }
        items(customCategories.sortedBy { it.name }, key = { "custom:${it.id}" }) { category ->
            FocusListButton(
                text = category.name,
                modifier = Modifier.fillMaxWidth(),
                trailing = "${channelCounts[category.id] ?: 0} itens",
                onClick = { navController.navigate(Routes.categoryEditor("custom", category.id)) },
            )
        }
    }
    // The server section is always added, even with an empty list, so its header always shows.
    item { Text("Categorias do servidor", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium) }
    items(serverCategories, key = { "server:${it.categoryId}" }) { category ->
        FocusListButton(
            text = category.name,
            modifier = Modifier.fillMaxWidth(),
            trailing = "${channelCounts[category.categoryId] ?: 0}",
            onClick = { navController.navigate(Routes.categoryEditor("server", category.categoryId)) },
        )
    }
}

// Content of the category editor panel: name field, hide toggle, and save/cancel buttons.
@Composable
private fun ColumnScope.CategoryEditorPanel(
    nameState: MutableState<String>,
    hiddenState: MutableState<Boolean>,
    scope: CoroutineScope,
    key: String,
    custom: CustomCategoryEntity?,
    viewModel: AppViewModel,
    serverState: State<ServerProfileEntity?>,
    raw: RawLiveCategoryEntity?,
    customization: CategoryCustomizationEntity?,
    navController: NavHostController
) {
    // Editor form that saves either a server category customisation or a custom category. It reads
    // the name and hidden flag through the accessor helpers.
    val displayName = readCategoryEditorName(nameState)

    TvTextField(
        value = displayName,
        onValueChange = {
            setCategoryEditorName(nameState, it)
        },
        label = "Nome exibido",
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(12.dp))
    TvSettingToggle(
        title = "Ocultar categoria",
        description = if (readCategoryEditorHidden(hiddenState)) {
            "A categoria está oculta das listas. Desative para torná-la visível novamente."
        } else {
            "A categoria está visível nas listas."
        },
        checked = readCategoryEditorHidden(hiddenState),
        onCheckedChange = {
            setCategoryEditorHidden(hiddenState, it)
        }
    )
    Spacer(Modifier.height(16.dp))
    // save launches only with a non-blank name. With a raw category it writes a customisation,
    // copying the existing one or creating one with the raw category's order as sortOrder. With a
    // custom category it updates a copy. Otherwise it creates a new custom category. The screen
    // pops after the write.
    val save = {
        if (readCategoryEditorName(nameState).isNotBlank()) {
            scope.launch {
                val name = readCategoryEditorName(nameState).trim()
                val hidden = readCategoryEditorHidden(hiddenState)
                if (raw != null) {
                    // Without an active server, the launch returns before writing and the editor
                    // stays open.
                    val server = readCategoryEditorServer(serverState) ?: return@launch
                    viewModel.container.library.setCategoryCustomization(
                        customization?.copy(customName = name, hidden = hidden)
                            ?: CategoryCustomizationEntity(
                                serverProfileId = server.id,
                                rawCategoryId = raw.categoryId,
                                customName = name,
                                hidden = hidden,
                                sortOrder = raw.order
                            )
                    )
                } else if (custom != null) {
                    // The copy keeps the existing profileId and only replaces name and
                    // hidden.
                    viewModel.container.library.updateCustomCategory(
                        custom.copy(
                            name = name,
                            hidden = hidden
                        )
                    )
                } else {
                    // A new custom category gets the id "<serverId>:<random UUID>", so ids never
                    // repeat, and it belongs to the repository's active profile.
                    val server = readCategoryEditorServer(serverState) ?: return@launch
                    viewModel.container.library.updateCustomCategory(
                        CustomCategoryEntity(
                            id = "${server.id}:${java.util.UUID.randomUUID()}",
                            profileId = viewModel.container.library.activeProfileId(),
                            name = name,
                            hidden = hidden
                        )
                    )
                }
                // Popping happens only on paths that reached a write; the early returns leave the
                // editor open.
                navController.popBackStack()
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        FocusButton(
            text = "Salvar",
            onClick = save,
            enabled = readCategoryEditorName(nameState).isNotBlank()
        )
        // Cancel only pops; edits left in the two State objects are discarded with the screen.
        FocusButton(
            text = "Cancelar",
            onClick = { navController.popBackStack() }
        )
    }
}

private fun setCategoryEditorName(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * These one-line readers return a State's current value; reading it in a composable subscribes
 * that composable to the State.
 */
private fun readCategoryEditorRawCategories(state: State<List<RawLiveCategoryEntity>>): List<RawLiveCategoryEntity> = state.value

private fun readCategoryEditorCustomizations(state: State<List<CategoryCustomizationEntity>>): List<CategoryCustomizationEntity> = state.value

private fun readCategoryEditorCustomCategories(state: State<List<CustomCategoryEntity>>): List<CustomCategoryEntity> = state.value

private fun readCategoryEditorServer(state: State<ServerProfileEntity?>): ServerProfileEntity? = state.value

private fun readTechnicalSettings(state: State<TechnicalSettings>): TechnicalSettings = state.value

private fun readServerProfile(state: State<ServerProfileEntity?>): ServerProfileEntity? = state.value

private fun readUserProfileDirect(state: State<UserProfileEntity?>): UserProfileEntity? = state.value

private fun readLicenseSnapshot(state: State<LicenseSnapshot?>): LicenseSnapshot? = state.value

/**
 * Unlike the pane state in SettingsScreen, this setter accepts a nullable pane.
 */
private fun setSettingsPane(state: MutableState<SettingsPane?>, value: SettingsPane?) {
    state.value = value
}

private fun readProfiles(state: State<List<UserProfileEntity>>): List<UserProfileEntity> = state.value

private fun readProfilesActiveProfile(state: State<UserProfileEntity?>): UserProfileEntity? = state.value

private fun setProfilesScreenText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readAdultProfile(state: State<UserProfileEntity?>): UserProfileEntity? = state.value

private fun readAdultServer(state: State<ServerProfileEntity?>): ServerProfileEntity? = state.value

private fun readAdultRawCategories(state: State<List<RawLiveCategoryEntity>>): List<RawLiveCategoryEntity> = state.value

private fun readAdultCustomCategories(state: State<List<CustomCategoryEntity>>): List<CustomCategoryEntity> = state.value

private fun readAdultChannels(state: State<List<CanonicalChannelEntity>>): List<CanonicalChannelEntity> = state.value

private fun readAdultVodCategories(state: State<List<VodCategoryEntity>>): List<VodCategoryEntity> = state.value

private fun readAdultSeriesCategories(state: State<List<SeriesCategoryEntity>>): List<SeriesCategoryEntity> = state.value

private fun readAdultChannelCustomizations(state: State<List<ChannelCustomizationEntity>>): List<ChannelCustomizationEntity> = state.value

private fun readAdultTechnicalSettings(state: State<TechnicalSettings>): TechnicalSettings = state.value

private fun readAdultBlockedKeys(state: State<Set<String>>): Set<String> = state.value

private fun setChannelFilterText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAdultSecondField(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAdultThirdField(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readRawLiveCategoryDirect(state: State<List<RawLiveCategoryEntity>>): List<RawLiveCategoryEntity> = state.value

private fun readCategoryCustomizationsDirect(state: State<List<CategoryCustomizationEntity>>): List<CategoryCustomizationEntity> = state.value

private fun readCustomDirect(state: State<List<CustomCategoryEntity>>): List<CustomCategoryEntity> = state.value

private fun setCategoriesQuery(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Body text of the restore dialog, kept as a composable lambda so dialogTextContent can hand it
 * straight to AlertDialog. The two literals join into one sentence.
 */
internal val resetCustomizationsText: @Composable () -> Unit = {
                        Text(
                            "Nomes, logos, categorias personalizadas e demais ajustes do perfil ser" +
                                "ão removidos. Favoritos e histórico permanecem.",
                        )
            }

/**
 * Title of the restore dialog, used by dialogTitleContent.
 */
internal val resetCustomizationsTitle: @Composable () -> Unit = {
                        Text("Restaurar personalizações?")
}

/**
 * Fixed texts of the about panel, drawn inside SettingsPanel by aboutPanel.
 */
internal val aboutPanelContent: @Composable ColumnScope.() -> Unit = {
                Text(
                    "v0.1.42-firetv.1",
                    style = MaterialTheme.typography.headlineMedium,
                    color = AppColors.primary,
                )
                Text("Amazon Fire TV / Fire OS", color = AppColors.textPrimary)
                Text(
                    "br.com.aldetra.tv.firetv",
                    color = AppColors.textSecondary,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "Cliente Xtream inteligente sem listas, credenciais ou conteúdo incluídos.",
                    color = AppColors.textPrimary,
                )
                Text(
                    "O servidor fornece a lista. O aplicativo organiza a televisão.",
                    color = AppColors.textSecondary,
                )
}

/**
 * Header of the live category section of the adult content list. It only displays text and does
 * not block anything itself.
 */
internal val liveCategoriesSectionHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("TV ao vivo — categorias")
                        Text(
                            "Categorias com nomes adultos (ex.: XXX, Adulto, Pornô, Erótico, +18) " +
                                "são bloqueadas automaticamente na primeira detecção.",
                            color = AppColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
}

/**
 * Header of the series category section.
 */
internal val seriesCategoriesSectionHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("Séries — categorias")
}

/**
 * Header shared by the adult content list and the category screen's custom section.
 */
internal val customCategoriesSectionHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("Categorias personalizadas")
}

/**
 * Header of the movie category section.
 */
internal val moviesCategoriesSectionHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("Filmes — categorias")
}

/**
 * Fixed description of the TV interface, shown by tvInterfacePanel in the ABOUT pane.
 */
internal val tvInterfacePanelContent: @Composable ColumnScope.() -> Unit = {
                    Text(
                        "Tema escuro de alto contraste",
                        color = AppColors.textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        "Foco branco, textos claros, superfícies elevadas" +
                            " e tipografia dimensionada para leitura à distância.",
                        color = AppColors.textSecondary,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Layouts responsivos para 720p, 1080p e 4K, com áreas seguras de overscan.",
                        color = AppColors.textSecondary,
                    )
}

/**
 * Header of the server category section of the category screen.
 */
internal val serverCategoriesSectionHeader: @Composable LazyItemScope.() -> Unit = {
                SectionTitle("Categorias do servidor")
}

/**
 * Lambda values like this one are passed as item(content = ...) in lazyListContent, with no extra
 * wrapper lambda.
 */
internal val tvInterfacePanel: @Composable LazyItemScope.() -> Unit = {
                SettingsPanel("Interface para TV", content = tvInterfacePanelContent)
}

/**
 * Warning shown in the adult content list only while no PIN is configured.
 */
internal val pinRequiredWarning: @Composable LazyItemScope.() -> Unit = {
                        Text(
                            "Defina um PIN antes de ativar bloqueios.",
                            color = AppColors.warning,
                        )
}

internal val aboutPanel: @Composable LazyItemScope.() -> Unit = {
                SettingsPanel("AldeTra", content = aboutPanelContent)
}

/**
 * Suspend function object that clears the EPG for one server. The CoroutineScope argument is
 * accepted but not used.
 */
internal class ClearServerEpg(
    private val vm: AppViewModel,
    private val server: ServerProfileEntity
) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        vm.container.library.clearEpg(server.id)
    }
}

/**
 * Suspend function object that clears a server's preferred region by writing null.
 * RegionSettingsItem invokes it inside its own launch.
 */
internal class ClearServerRegion(
    private val vm: AppViewModel,
    private val server: ServerProfileEntity
) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        vm.container.library.setServerRegion(server.id, null)
    }
}

/**
 * Click handler that starts a coroutine in the given scope to store the region code for the
 * server. invoke returns at once without waiting for the write.
 */
internal class SetServerRegionLauncher(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val server: ServerProfileEntity,
    private val code: String
) : () -> Unit
{
    override fun invoke()
    {
        scope.launch {
            vm.container.library.setServerRegion(server.id, code)
        }
    }
}

// Row of the region list; marks the profile's preferred region as selected.
class SettingsServerRegionItem(
    private val items: List<String>,
    private val itemScope: CoroutineScope,
    private val vm: AppViewModel,
    private val entity: ServerProfileEntity,
) {
    /**
     * Composes the region button at index. An index outside items throws
     * IndexOutOfBoundsException. The launcher is remembered against scope, view model, server and
     * region, so a new one is built only when one of these changes.
     */
    @Composable
    operator fun invoke(
        it: LazyItemScope,
        index: Int,
    ) {
        val region = items[index]
        val onClick =
            remember(itemScope, vm, entity, region) {
                SetServerRegionLauncher(itemScope, vm, entity, region)
            }
        FocusButton(
            text = region,
            onClick = onClick,
            selected = entity.preferredRegion == region,
        )
    }
}

/**
 * Function object for one quality button: it holds the view model, the preference and the settings
 * State, and applies the same single-field copy as qualityPreferenceItem.
 */
internal class SettingsQualityUpdater(
    private val vm: AppViewModel,
    private val preference: QualityPreference,
    private val settings: State<TechnicalSettings>
) : () -> Unit
{
    override fun invoke()
    {
        // Settings are read at click time, so only quality changes and other fields keep
        // current values.
        vm.updateSettings(settings.value.copy(quality = preference))
    }
}

// Row of the settings pane menu; the currently selected pane is highlighted.
class SettingsPaneItem(
    private val items: List<SettingsPane>,
    private val selectedPane: MutableState<SettingsPane>,
) {
    /**
     * Composes the menu button for the pane at index, full width, selected when the shared state
     * holds that pane.
     */
    @Composable
    operator fun invoke(
        it: LazyItemScope,
        index: Int,
    ) {
        val pane = items[index]
        val label = pane.label
        val onClick =
            remember(pane) {
                SettingsPaneSelector(pane, selectedPane)
            }
        FocusButton(
            text = label,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            selected = selectedPane.value == pane,
        )
    }
}

/**
 * Click handler that writes its pane into the shared MutableState; this write is what changes the
 * highlighted pane.
 */
internal class SettingsPaneSelector(
    private val pane: SettingsPane,
    private val selected: MutableState<SettingsPane>
) : () -> Unit
{
    override fun invoke()
    {
        selected.value = pane
    }
}

/**
 * Suspend function object that resets the customisations of one profile by id; the scope argument
 * is not used.
 */
internal class ResetUserCustomizations(
    private val vm: AppViewModel,
    private val profile: UserProfileEntity
) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        vm.container.library.resetCustomizations(profile.id)
    }
}

/**
 * Composable function object for a custom category row, called by AdultCustomCategoryRow with a
 * one-element list and index 0. Entity type is "CUSTOM_CATEGORY" and the id is the bare custom id,
 * with no server prefix. Blocking depends only on a configured PIN. After a PIN action it
 * refreshes the admin session.
 */
@Suppress("FunctionName")
internal class AdultCustomCategoryItem(
    private val items: List<CustomCategoryEntity>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String,
    private val profileState: State<UserProfileEntity?>,
    private val pinConfiguredState: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val category = items[index]
        ParentalBlockRow(
            vm = vm,
            profileId = profileState.value?.id,
            entityType = "CUSTOM_CATEGORY",
            entityId = category.id,
            displayName = category.name,
            pinConfigured = pinConfiguredState.value,
            parentalAdminAuthorized = parentalAdminAuthorized,
            onTrustedAdminToggle = remember(vm, parentalAdminSessionKey) {
                { vm.refreshParentalAdminSession(parentalAdminSessionKey) }
            }
        )
    }
}

/**
 * Row for a server live category, with entity type "LIVE_CATEGORY". Blocking also needs a selected
 * server, because the entity id carries the server prefix.
 */
@Suppress("FunctionName")
internal class AdultLiveCategoryItem(
    private val items: List<RawLiveCategoryEntity>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String,
    private val serverState: State<ServerProfileEntity?>,
    private val profileState: State<UserProfileEntity?>,
    private val pinConfiguredState: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val category = items[index]
        // Prefixed with the server id when a server is selected
        val entityId = serverState.value?.let { "${it.id}:${category.categoryId}" } ?: category.categoryId
        ParentalBlockRow(
            vm = vm,
            profileId = profileState.value?.id,
            entityType = "LIVE_CATEGORY",
            entityId = entityId,
            displayName = category.name,
            pinConfigured = pinConfiguredState.value &&
                serverState.value != null,
            parentalAdminAuthorized = parentalAdminAuthorized,
            onTrustedAdminToggle = remember(vm, parentalAdminSessionKey) {
                { vm.refreshParentalAdminSession(parentalAdminSessionKey) }
            }
        )
    }
}

/**
 * Row for one live channel, with entity type "LIVE" and the channel id with no server prefix. The
 * custom name replaces the display name when one exists.
 */
@Suppress("FunctionName")
internal class AdultLiveChannelItem(
    private val items: List<CanonicalChannelEntity>,
    private val customById: Map<String, ChannelCustomizationEntity>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String,
    private val profileState: State<UserProfileEntity?>,
    private val pinConfiguredState: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val channel = items[index]
        val name = customById[channel.id]?.customName ?: channel.displayName
        ParentalBlockRow(
            vm = vm,
            profileId = profileState.value?.id,
            entityType = "LIVE",
            entityId = channel.id,
            displayName = name,
            pinConfigured = pinConfiguredState.value,
            parentalAdminAuthorized = parentalAdminAuthorized,
            onTrustedAdminToggle = remember(vm, parentalAdminSessionKey) {
                { vm.refreshParentalAdminSession(parentalAdminSessionKey) }
            }
        )
    }
}

/**
 * VOD category row, with entity type "VOD_CATEGORY" and a server-prefixed id like the live
 * category rows. After a PIN action it calls unlockParentalSession through UnlockParentalSession,
 * where the live and custom rows call refreshParentalAdminSession.
 */
private class AdultVodCategoryItem(
    private val items: List<*>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String,
    private val server: State<ServerProfileEntity?>,
    private val profile: State<UserProfileEntity?>,
    private val pinConfigured: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items is typed List<*>, so an element of another type throws ClassCastException here.
        val cat = items[index] as VodCategoryEntity
        ParentalBlockRow(
            vm,
            profile.value?.id,
            "VOD_CATEGORY",
            server.value?.let { "${it.id}:${cat.categoryId}" } ?: cat.categoryId,
            cat.name,
            pinConfigured.value && server.value != null,
            parentalAdminAuthorized,
            remember(vm, parentalAdminSessionKey) { UnlockParentalSession(vm, parentalAdminSessionKey) },
        )
    }
}

/**
 * Series category row, the same as the VOD row but with entity type "SERIES_CATEGORY" and a
 * SeriesCategoryEntity cast.
 */
private class AdultSeriesCategoryItem(
    private val items: List<*>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String,
    private val server: State<ServerProfileEntity?>,
    private val profile: State<UserProfileEntity?>,
    private val pinConfigured: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cat = items[index] as SeriesCategoryEntity
        ParentalBlockRow(
            vm,
            profile.value?.id,
            "SERIES_CATEGORY",
            server.value?.let { "${it.id}:${cat.categoryId}" } ?: cat.categoryId,
            cat.name,
            pinConfigured.value && server.value != null,
            parentalAdminAuthorized,
            remember(vm, parentalAdminSessionKey) { UnlockParentalSession(vm, parentalAdminSessionKey) },
        )
    }
}

/**
 * Function object that unlocks the parental session for the stored key. The numbered classes that
 * follow have the same body.
 */
private class UnlockParentalSession4(
    private val vm: AppViewModel,
    private val parentalAdminSessionKey: String,
) : () -> Unit {
    override fun invoke() = vm.unlockParentalSession(parentalAdminSessionKey)
}

private class UnlockParentalSession6(
    private val vm: AppViewModel,
    private val parentalAdminSessionKey: String,
) : () -> Unit {
    override fun invoke() = vm.unlockParentalSession(parentalAdminSessionKey)
}

/**
 * This variant is the one remembered by the VOD and series rows, keyed on view model and session
 * key.
 */
internal class UnlockParentalSession(
    private val vm: AppViewModel,
    private val parentalAdminSessionKey: String,
) : () -> Unit {
    override fun invoke() = vm.unlockParentalSession(parentalAdminSessionKey)
}

private class UnlockParentalSession13(
    private val vm: AppViewModel,
    private val parentalAdminSessionKey: String,
) : () -> Unit {
    override fun invoke() = vm.unlockParentalSession(parentalAdminSessionKey)
}

/**
 * Custom category button labelled "<name>  ·  <tag>  ·  <state>". A category "Filmes" with id
 * "s1:abc" that is visible reads "Filmes  ·  Personalizada  ·  Visível"; an id ending in ":my-tv"
 * is tagged "Minha TV".
 */
private class CategoryItemContent(
    private val items: List<CustomCategoryEntity>,
    private val nav: NavHostController
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val category = items[i]
        val tag = if (category.id.endsWith(":my-tv")) "Minha TV" else "Personalizada"
        val state = if (category.hidden) "OCULTA" else "Visível"
        FocusButton(
            "${category.name}  ·  $tag  ·  $state",
            remember(nav, category) { categoryOpenAction(nav, category) },
            Modifier.fillMaxWidth(),
            compact = true
        )
    }
}

/**
 * Server category button. It uses the custom name when one is set and is marked OCULTA only when a
 * customisation says hidden; no customisation counts as visible.
 */
private class RawCategoryItemContent(
    private val items: List<RawLiveCategoryEntity>,
    private val customByCategory: Map<String, CategoryCustomizationEntity>,
    private val nav: NavHostController
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val category = items[i]
        val custom = customByCategory[category.categoryId]
        val state = if (custom?.hidden == true) "OCULTA" else "Visível"
        val name = custom?.customName ?: category.name
        FocusButton(
            "$name  ·  Servidor  ·  $state",
            remember(nav, category) { categoryOpenRawAction(nav, category) },
            Modifier.fillMaxWidth(),
            compact = true
        )
    }
}

/**
 * Opens the editor with type "custom", the same type string CategoryEditorScreen tests.
 */
@Suppress("FunctionName")
internal class CategoriesCustomEditorAction(
    private val nav: NavHostController,
    private val category: CustomCategoryEntity
) : () -> Unit {
    override operator fun invoke() {
        nav.navigate(Routes.categoryEditor("custom", category.id))
    }
}

/**
 * Opens the editor with type "server" and the raw category id.
 */
@Suppress("FunctionName")
internal class CategoriesServerEditorAction(
    private val nav: NavHostController,
    private val category: RawLiveCategoryEntity
) : () -> Unit {
    override operator fun invoke() {
        nav.navigate(Routes.categoryEditor("server", category.categoryId))
    }
}

// Orders live categories by their custom name, falling back to the original name.
class CategoryNameComparator(
    private val catCustom: State<List<CategoryCustomizationEntity>>
) : Comparator<RawLiveCategoryEntity> {
    /**
     * Each comparison scans catCustom.value for both sides and falls back to the server name.
     * compareValues on strings is case-sensitive, so "Zebra" sorts before "abc".
     */
    override fun compare(a: RawLiveCategoryEntity, b: RawLiveCategoryEntity): Int {
        val nameA = catCustom.value.firstOrNull { it.rawCategoryId == a.categoryId }?.customName ?: a.name
        val nameB = catCustom.value.firstOrNull { it.rawCategoryId == b.categoryId }?.customName ?: b.name
        return compareValues(nameA, nameB)
    }
}

/**
 * Orders by sortOrder ascending. It casts each element to CustomCategoryEntity, so any other type
 * throws ClassCastException. sortedWith is stable, so equal sortOrder values keep their incoming
 * order.
 */
private class SortOrderComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as CustomCategoryEntity).sortOrder, (o2 as CustomCategoryEntity).sortOrder)
}

/**
 * Profile card with a "● " prefix on the active profile. The subtitle is "Perfil infantil" or
 * "Perfil", the card is 230dp wide, and a click selects the profile.
 */
class ProfilesScreenItemContent(
    private val items: List<UserProfileEntity>,
    private val vm: AppViewModel,
    private val active: State<UserProfileEntity?>
) : @Composable (LazyItemScope, Int) -> Unit
{
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int)
    {
        val profile: UserProfileEntity = items[index]
        // The currently active profile is marked with a bullet.
        val selectedPrefix: String = if (active.value?.id == profile.id) "● " else ""
        val subtitle: String = if (profile.isKids) "Perfil infantil" else "Perfil"

        TvCard(
            title = "$selectedPrefix${profile.name}",
            subtitle = subtitle,
            modifier = Modifier.width(230.dp),
            onClick = remember(vm, profile) { { vm.selectProfile(profile) } }
        )
    }
}

/**
 * The Boolean returned by toggleBlocked becomes the row's blocked state, so the label follows what
 * the repository reports rather than a local inversion.
 */
private suspend fun toggleParentalBlock(
    vm: AppViewModel,
    p: String,
    type: String,
    itemId: String,
    blocked: MutableState<Boolean>
) {
    blocked.value = vm.container.library.toggleBlocked(p, type, itemId)
}

/**
 * Saves a category edit and pops the editor. For server categories it needs an active server and a
 * resolved category; if either is missing it returns without popping.
 */
private suspend fun saveCategoryEdit(
    type: String,
    customCategory: CustomCategoryEntity?,
    serverCategory: RawLiveCategoryEntity?,
    serverCustomization: CategoryCustomizationEntity?,
    vm: AppViewModel,
    nav: NavHostController,
    name: MutableState<String>,
    hidden: MutableState<Boolean>,
    server: State<ServerProfileEntity?>
) {
    // The custom branch trims the name and keeps every other field of the existing entity through
    // copy. A null custom category writes nothing, but the screen still pops.
    if (type == "custom") {
        customCategory?.let {
            vm.container.library.updateCustomCategory(it.copy(name = name.value.trim(), hidden = hidden.value))
        }
    } else {
        // Without an active server or the server category, the function returns here without
        // writing or navigating.
        val serverProfile = server.value ?: return
        val category = serverCategory ?: return
        val custom = serverCustomization
        // The existing customisation's id and sortOrder are reused, or 0 for both. A typed name
        // equal to the server name after trimming is stored as null: " Sports " for server
        // "Sports" stores no custom name.
        vm.container.library.setCategoryCustomization(
            CategoryCustomizationEntity(
                id = custom?.id ?: 0,
                serverProfileId = serverProfile.id,
                rawCategoryId = category.categoryId,
                // A custom name is only stored when it differs from the server's name
                customName = name.value.trim().takeIf { it != category.name },
                hidden = hidden.value,
                sortOrder = custom?.sortOrder ?: 0
            )
        )
    }
    nav.popBackStack()
}

/** The panes of the settings side panel; ACCOUNT opens first. */
enum class SettingsPane(val label: String) {
    /**
     * Declaration order is also the button order in the side panel, because panelContent iterates
     * entries.
     */
    ACCOUNT("Conta e servidores"),
    PLAYBACK("Reprodução"),
    STARTUP("Página inicial"),
    ORGANIZATION("Organização e controle parental"),
    DATA("Dados e backup"),
    LICENSE("Licença"),
    ABOUT("Sobre"),
}

// Side panel of SettingsScreen: the active server and one button per pane.
@Composable
private fun ColumnScope.panelContent(server: ServerProfileEntity?, pane: SettingsPane, onSelect: (SettingsPane) -> Unit) {
    // Side panel title, with the active server's name below it or a notice when none is active.
    Text("Configurações", color = AppColors.textPrimary, style = MaterialTheme.typography.titleLarge)
    Text(server?.name ?: "Nenhum servidor ativo", color = AppColors.textSecondary)
    Spacer(Modifier.height(8.dp))
    // One full-width button per pane; the one equal to the current pane is selected, and a click
    // reports it through onSelect.
    SettingsPane.entries.forEach { p -> FocusButton(p.label, { onSelect(p) }, Modifier.fillMaxWidth(), selected = p == pane) }
}

// Items of the selected pane; the item functions read their inputs as states, which hold this composition's values.
private fun LazyListScope.lazyListContent(
    pane: SettingsPane,
    nav: NavHostController,
    server: ServerProfileEntity?,
    profile: UserProfileEntity?,
    vm: AppViewModel,
    technical: TechnicalSettings,
    licenseState: LicenseSnapshot,
    scope: CoroutineScope,
    exporter: ManagedActivityResultLauncher<String, Uri?>,
    importer: ManagedActivityResultLauncher<Array<String>, Uri?>,
    onRestore: () -> Unit,
    context: Context,
) {
    // Both States are created anew each time this builder runs. Their values are this
    // composition's settings and profile, and the items read them from there, including inside
    // click handlers.
    val settings = mutableStateOf(technical)
    val user = mutableStateOf(profile)
    when (pane) {
        SettingsPane.ACCOUNT -> {
            // The server is wrapped in a new State for the RowScope overload of SettingsActionRow.
            // The surrounding Row supplies the RowScope receiver.
            item { SettingsPanel("Conta e servidores") { Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { SettingsActionRow(nav, mutableStateOf(server)) } } }
            CurrentProfileItem(user)
            // The region panel exists only when a server is active, since its buttons write to
            // that server.
            server?.let { item { RegionSettingsItem(it, scope, vm) } }
        }
        SettingsPane.PLAYBACK -> {
            item { RegionalFallbackToggle(vm, settings) }
            item { AutoFailoverToggle(vm, settings) }
            item { AutoUpgradeToggle(vm, settings) }
            item { ManualQualityDowngradeToggle(vm, settings) }
            item { CircularZappingToggle(vm, settings) }
            item { ShowQualityToggle(vm, settings) }
            item { AutoplayNextEpisodeItem(vm, settings) }
            item { qualityPreferenceItem(vm, settings) }
            item { codecPreferenceItem(vm, settings) }
        }
        // HomePageSettingsItem adds its own item, so it is called directly rather than inside
        // item.
        SettingsPane.STARTUP -> HomePageSettingsItem(vm, settings)
        SettingsPane.ORGANIZATION -> {
            item { OrganizationItem(nav) }
            item { parentalControlItem(vm, nav) }
            item { diagnosticsItem(nav) }
        }
        SettingsPane.DATA -> {
            item { temporaryDataItem(context, server, scope, vm) }
            // The FlagState turns a write of true into onRestore, which opens the restore dialog;
            // writes of false are ignored.
            item { BackupItem(exporter, importer, user, FlagState { if (it) onRestore() }) }
        }
        // The license snapshot is wrapped in a new State so LicensingSettingsItem can read it like
        // the other panels.
        SettingsPane.LICENSE -> LicensingSettingsItem(vm, mutableStateOf(licenseState))
        SettingsPane.ABOUT -> {
            // The ABOUT pane shows two static panels passed as composable lambda values.
            item(content = tvInterfacePanel)
            item(content = aboutPanel)
        }
    }
}

// The restore dialog of SettingsScreen, from the restore buttons and texts above.
@Composable
private fun dialogConfirmContent(profile: UserProfileEntity?, scope: CoroutineScope, vm: AppViewModel, setFlag: (Boolean) -> Unit) =
    RestoreConfirmButton(FlagState(setFlag), rememberUpdatedState(profile), scope, vm)

/**
 * Cancel writes false through FlagState into SettingsScreen's restartEditor, closing the dialog.
 */
@Composable
private fun dialogDismissContent(setFlag: (Boolean) -> Unit) = RestoreDismissButton(FlagState(setFlag))

/**
 * Forwards to the shared title lambda so AlertDialog can call it as a plain composable.
 */
@Composable
private fun dialogTitleContent() = resetCustomizationsTitle()

/**
 * Forwards to the shared body lambda of the restore dialog.
 */
@Composable
private fun dialogTextContent() = resetCustomizationsText()

/** A flag the item functions set as a MutableState<Boolean>, handed on to the screen's own setter. */
private class FlagState(private val onSet: (Boolean) -> Unit) : MutableState<Boolean> {
    // Reads always return false; only writes reach the owner, through onSet. With setFlag = {
    // restartEditor = it }, writing false from Confirm or Cancel closes the dialog.
    override var value: Boolean
        get() = false
        set(value) = onSet(value)
    // Destructuring gives the fixed false value and the forwarding setter, matching the
    // MutableState contract of value then setter.
    override fun component1() = value
    override fun component2() = onSet
}

// Aliases for readers and setters defined above under other names.
private fun currentSettings(state: State<TechnicalSettings>) = readTechnicalSettings(state)

@Composable
private fun ColumnScope.codecPreferenceContent(model: AppViewModel, state: State<TechnicalSettings>) = CodecButtons(model, state)

/**
 * Reads the technical settings for the adult content options through the shared State reader.
 */
private fun adultContentSettings(state: State<TechnicalSettings>) = readAdultTechnicalSettings(state)

private fun adultContentSearch(state: MutableState<String>) = readChannelFilterText(state)

private fun setAdultContentSearch(state: MutableState<String>, value: String) = setChannelFilterText(state, value)

private fun profileNameValue(state: MutableState<String>) = readNewProfileName(state)

private fun setProfileName(state: MutableState<String>, value: String) = setProfilesScreenText(state, value)

private fun profileChildFlag(state: MutableState<Boolean>) = readBooleanState(state)

private fun setProfileChildFlag(state: MutableState<Boolean>, value: Boolean) = setBooleanState(state, value)

private fun readCategoryEditorName(state: MutableState<String>) = readEditedCategoryName(state)

private fun readCategoryEditorHidden(state: MutableState<Boolean>) = readBooleanState(state)

private fun setCategoryEditorHidden(state: MutableState<Boolean>, value: Boolean) = setBooleanState(state, value)

private fun categoryOpenAction(nav: NavHostController, category: CustomCategoryEntity) = CategoriesCustomEditorAction(nav, category)

private fun categoryOpenRawAction(nav: NavHostController, category: RawLiveCategoryEntity) = CategoriesServerEditorAction(nav, category)

// Top panel of CategoriesScreen: the form that creates a custom category.
@Composable
private fun panelContent(vm: AppViewModel, newCategoryName: MutableState<String>, scope: ColumnScope) = with(scope) { newCategoryPanel(vm, newCategoryName) }

// List of CategoriesScreen: the custom categories in their order ("Minha TV" first), then the server's, each with its state.
private fun listContent(serverCategories: List<RawLiveCategoryEntity>, custom: State<List<CustomCategoryEntity>>, nav: NavHostController, custMap: Map<String, CategoryCustomizationEntity>, scope: LazyListScope) = with(scope) {
    // Custom categories are sorted by sortOrder before display, with equal orders keeping the
    // list's order.
    val customs = custom.value.sortedWith(SortOrderComparator())
    item(content = customCategoriesSectionHeader)
    // Each row builds a CategoryItemContent over the sorted list and indexes into it. Keys use the
    // custom id, so rows keep identity when the order changes.
    items(customs.size, key = { "custom:${customs[it].id}" }) { CategoryItemContent(customs, nav)(this, it) }
    item(content = serverCategoriesSectionHeader)
    // Server rows keep the order sortedCats already gave them, and are keyed by raw category id.
    items(serverCategories.size, key = { "server:${serverCategories[it].categoryId}" }) { RawCategoryItemContent(serverCategories, custMap, nav)(this, it) }
}

/**
 * The row of ParentalBlockRow: name, state and button. Without a PIN (and, for server categories, without a
 * server) nothing can be blocked; with one, the PIN is asked unless the admin session is authorised, and a
 * right PIN authorises it.
 */
@Composable
private fun parentalBlockRowContent(model: AppViewModel, profileId: String?, scope: CoroutineScope, blocked: MutableState<Boolean>, type: String, itemId: String, enabled: Boolean, sessionAuthorized: Boolean, onSessionAuthorized: () -> Unit, title: String, column: ColumnScope) {
    // The name and status column takes the free width, and the action button sits at the right
    // edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            // The status text and its colour follow the local blocked State, which the
            // LaunchedEffect and each toggle update.
            Text(if (isParentalBlocked(blocked)) "Bloqueado por PIN" else "Liberado", color = if (isParentalBlocked(blocked)) AppColors.warning else AppColors.textSecondary)
        }
        // The toggle does nothing without a profile. Otherwise it launches toggleParentalBlock,
        // which stores the repository's answer in blocked. The trailing Unit keeps the lambda type
        // () -> Unit.
        val toggle = { profileId?.let { p -> scope.launch { toggleParentalBlock(model, p, type, itemId, blocked) } }; Unit }
        val label = if (isParentalBlocked(blocked)) "Desbloquear" else "Bloquear"
        // An authorised session gets a plain button. Otherwise ParentalActionButton runs
        // onSessionAuthorized first and then the toggle. enabled carries the PIN condition, plus
        // the server condition for server categories.
        if (sessionAuthorized) FocusButton(label, toggle, enabled = enabled)
        else ParentalActionButton(label, model.container.pinManager, { onSessionAuthorized(); toggle() }, enabled = enabled)
    }
}

// Parts of the adult-content list (adultContentListItems).
@Composable
private fun LazyItemScope.AdultListsPanel(vm: AppViewModel, state: State<TechnicalSettings>, authorized: Boolean) =
    SettingsPanel("Listas") { adultContentPanelContent(vm, state, authorized) }

/**
 * Forwards to PinSettingsContent so the panel wrapper can live beside the other adult content
 * parts.
 */
@Composable
private fun ColumnScope.PinSettingsPanelContent(state: MutableState<Boolean>, newPin: MutableState<String>, confirmPin: MutableState<String>, pinManager: PinManager, context: Context, vm: AppViewModel) =
    PinSettingsContent(state, newPin, confirmPin, pinManager, context, vm)

/**
 * The channel header receives the filtered list only for its count; the rows themselves are added
 * by adultContentListItems.
 */
@Composable
private fun LazyItemScope.AdultContentChannelsHeader(channels: List<CanonicalChannelEntity>, state: MutableState<String>) = adultContentChannelItems(channels, state)

@Composable
private fun LazyItemScope.AdultContentLiveCategoriesHeader() = liveCategoriesSectionHeader()

@Composable
private fun LazyItemScope.AdultContentPinMissingNotice() = pinRequiredWarning()

@Composable
private fun LazyItemScope.AdultContentVodHeader() = moviesCategoriesSectionHeader()

@Composable
private fun LazyItemScope.AdultContentSeriesHeader() = seriesCategoriesSectionHeader()

/**
 * Reads the custom categories from their State while the list is built, not inside a composable.
 */
private fun adultCustomCategories(state: State<List<CustomCategoryEntity>>) = readAdultCustomCategories(state)

private fun adultLiveCategories(state: State<List<RawLiveCategoryEntity>>) = readAdultRawCategories(state)

/**
 * Key adapters with the Any return type that items(key = ...) expects, passed as function
 * references.
 */
private fun customCategoryKey(it: CustomCategoryEntity): Any = adultContentCustomKey(it)

private fun liveCategoryKey(it: RawLiveCategoryEntity): Any = adultContentServerKey(it)

private fun vodCategoryKey(it: VodCategoryEntity): Any = adultContentVodKey(it)

private fun seriesCategoryKey(it: SeriesCategoryEntity): Any = adultContentSeriesKey(it)

private fun channelKey(it: CanonicalChannelEntity): Any = adultContentChannelKey(it)

/**
 * Wraps a single entity in a one-element list and calls the item class at index 0, which adapts
 * the index-based classes to items that supply the element itself.
 */
@Composable
private fun LazyItemScope.AdultCustomCategoryRow(category: CustomCategoryEntity, vm: AppViewModel, authorized: Boolean, key: String, profile: State<UserProfileEntity?>, pinConfigured: MutableState<Boolean>) =
    AdultCustomCategoryItem(listOf(category), vm, authorized, key, profile, pinConfigured)(this, 0)

@Composable
private fun LazyItemScope.AdultLiveCategoryRow(category: RawLiveCategoryEntity, vm: AppViewModel, authorized: Boolean, key: String, server: State<ServerProfileEntity?>, profile: State<UserProfileEntity?>, pinConfigured: MutableState<Boolean>) =
    AdultLiveCategoryItem(listOf(category), vm, authorized, key, server, profile, pinConfigured)(this, 0)

@Composable
private fun LazyItemScope.AdultVodCategoryRow(category: VodCategoryEntity, vm: AppViewModel, authorized: Boolean, key: String, server: State<ServerProfileEntity?>, profile: State<UserProfileEntity?>, pinConfigured: MutableState<Boolean>) =
    AdultVodCategoryItem(listOf(category), vm, authorized, key, server, profile, pinConfigured)(this, 0)

@Composable
private fun LazyItemScope.AdultSeriesCategoryRow(category: SeriesCategoryEntity, vm: AppViewModel, authorized: Boolean, key: String, server: State<ServerProfileEntity?>, profile: State<UserProfileEntity?>, pinConfigured: MutableState<Boolean>) =
    AdultSeriesCategoryItem(listOf(category), vm, authorized, key, server, profile, pinConfigured)(this, 0)

@Composable
private fun LazyItemScope.AdultChannelRow(channel: CanonicalChannelEntity, customById: Map<String, ChannelCustomizationEntity>, vm: AppViewModel, authorized: Boolean, key: String, profile: State<UserProfileEntity?>, pinConfigured: MutableState<Boolean>) =
    AdultLiveChannelItem(listOf(channel), customById, vm, authorized, key, profile, pinConfigured)(this, 0)

/** Asks the PIN after "Exibir conteúdo protegido": the right PIN unlocks this profile's session, "Cancelar" drops the request. */
@Composable
private fun ParentalSessionPinDialog(vm: AppViewModel, key: String) {
    // pin and wrong live only while the dialog is composed. Once the request ends and the dialog
    // leaves composition, the next request starts with an empty field and no error.
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { vm.cancelParentalSessionUnlock() },
        title = { Text("Digite o PIN") },
        text = {
            Column {
                // The field keeps digits only, at most 8. The "PIN incorreto" line stays after
                // further typing until the dialog leaves composition, since only a failed confirm
                // sets wrong and nothing clears it.
                TvTextField(pin, { pin = it.filter(Char::isDigit).take(8) }, "PIN", visualTransformation = PasswordVisualTransformation())
                if (wrong) Text("PIN incorreto", color = AppColors.error)
            }
        },
        confirmButton = { FocusButton("Confirmar", { if (vm.container.pinManager.verify(pin)) vm.unlockParentalSession(key) else wrong = true }) },
        dismissButton = { FocusButton("Cancelar", { vm.cancelParentalSessionUnlock() }, secondary = true) },
    )
}
