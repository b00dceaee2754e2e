/*
 * Builds the Compose screens for the app's startup and setup path and its home page: startup
 * routing, profile choice, server list and server form, region choice, library sync, licence
 * notices, the top tab bar and the home rows. Each screen collects AppViewModel state flows with
 * lifecycle awareness, derives what to show, and hands lists to small composables or to callable
 * item classes that lazy rows and grids invoke once per index. Control moves between screens only
 * through NavHostController routes: servers or a saved server, then region, sync and live, or
 * straight from startup to home, live or a player. Screens that own FocusRequesters and text
 * MutableStates pass them down, so child forms chain D-pad focus and keep typed text without
 * holding state themselves.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import java.util.Locale
import java.util.Date
import java.text.SimpleDateFormat
import br.com.aldetra.tv.licensing.LicenseSnapshot
import br.com.aldetra.tv.licensing.LicenseManager
import br.com.aldetra.tv.licensing.LicenseCode
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import br.com.aldetra.tv.BuildConfig
import br.com.aldetra.tv.core.BrazilianStates
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.database.WatchHistoryEntity
import br.com.aldetra.tv.repository.StartupDestination
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.FocusChip
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.components.QrCode
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.StatusPill
import br.com.aldetra.tv.ui.components.TvCard
import br.com.aldetra.tv.ui.components.TvListItem
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.resetTo
import br.com.aldetra.tv.ui.theme.AppColors
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Shows a loading message while it decides where the app starts: no servers goes to the server
 * list; otherwise it makes sure one server is active and follows the startup destination from the
 * technical settings. For the last-channel option it opens the player on top of live only when
 * parental rules allow it.
 */
@Composable
fun BootstrapScreen(vm: AppViewModel, nav: NavHostController) {
    // Both lists are collected only to key the effect below; profiles is never read, but a new
    // profiles emission still restarts the routing.
    val servers by vm.servers.collectAsStateWithLifecycle()
    val profiles by vm.profiles.collectAsStateWithLifecycle()
    LoadingState("Abrindo biblioteca...")
    // Any new servers or profiles value cancels the running effect and starts it again, so the 180
    // ms delay works as a short settle time and only the last value in a quick burst routes.
    LaunchedEffect(servers, profiles) {
        delay(180)
        // With no saved servers the stack is reset to the server list and nothing else runs; if
        // servers arrive later the effect restarts with the new list.
        if (servers.isEmpty()) {
            nav.resetTo("servers")
            return@LaunchedEffect
        }
        // Prefers the server flagged active, falling back to the first one. With [A inactive, B
        // active] it picks B; with [A, B] both inactive it picks A and the next line activates it
        // before routing.
        val active = servers.firstOrNull { it.isActive } ?: servers.first()
        if (!active.isActive) vm.activateServer(active.id)
        // Reads the technical settings once, suspending until the settings flow emits its first
        // value; later changes to the setting do not reroute.
        val settings = vm.container.settings.technical.first()
        when (settings.startupDestination) {
            StartupDestination.HOME -> nav.resetTo("home")
            StartupDestination.LIVE -> nav.resetTo("live")
            // Looks up the last live channel for the active profile on the chosen server; with no
            // recorded channel it just lands on live.
            StartupDestination.LAST_CHANNEL -> {
                val profileId = vm.container.library.activeProfileId()
                val lastId = vm.container.library.lastLiveChannelId(profileId, active.id)
                if (lastId == null) {
                    nav.resetTo("live")
                } else {
                    // Builds the source id of the profile's My TV list. For profile "p1" this is
                    // "p1:my-tv", and a My TV channel is then opened with source
                    // "custom:p1:my-tv", the same "custom:" form HomeScreen uses for myTvId.
                    val parentalSource = "$profileId:my-tv"
                    val customSource = if (vm.container.library.isMyTvChannel(lastId)) "custom:$parentalSource" else null
                    // The last channel is only reopened when it has no parental block keys.
                    val canOpenLast = !settings.hideBlockedContent || !vm.container.pinManager.hasPin() ||
                        vm.container.library.liveBlockKeys(profileId, lastId, customSource).isEmpty()
                    // Live is reset first so Back from the player returns to live. The block-key
                    // lookup only matters when hiding blocked content is on and a PIN exists; with
                    // either off the last channel always reopens.
                    nav.resetTo("live")
                    if (canOpenLast) nav.navigate(Routes.player(lastId, customSource)) { launchSingleTop = true }
                }
            }
        }
    }
}

// Profile selection screen: page header, a horizontal row of profiles and a button to manage them.
@Composable
fun ProfileSelectScreen(model: AppViewModel, controller: NavHostController) {
    // Starts from an empty list, so the first frame shows no profile cards until the flow emits.
    val profiles by model.profiles.collectAsState(initial = emptyList())
    // BoxWithConstraints gives maxWidth to size cards; AppBackground paints the full-screen
    // background behind it.
    AppBackground { BoxWithConstraints(Modifier.fillMaxSize()) {
        // Narrower profile cards on smaller screens
        val itemWidth = if (maxWidth < 900.dp) 210.dp else 250.dp
        Column(Modifier.fillMaxSize().padding(horizontal = 44.dp, vertical = 36.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            TvPageHeader("Quem está assistindo?", "Favoritos, histórico e continuar assistindo ficam separados por perfil.")
            Spacer(Modifier.height(30.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                // Items are keyed by profile id, so ids must be unique in the list or the lazy row
                // throws. ProfileItem is built each pass and called with this item scope and the
                // index.
                items(profiles.size, key = { profiles[it].id }) { index ->
                    ProfileItem(profiles, itemWidth, model, controller)(this, index)
                }
            }
            Spacer(Modifier.height(26.dp))
            // Plain navigate without launchSingleTop, so repeated presses can push more than one
            // copy of the profiles route.
            FocusButton(text = "Gerenciar perfis", onClick = { controller.navigate("profiles") })
        }
    } }
}

/**
 * Server list with an inline add form, a confirm-removal dialog and an edit dialog. The four text
 * states are shared: the add form and the edit dialog both read and write the same url, user and
 * password values.
 */
@Composable
fun ServerListScreen(vm: AppViewModel, nav: NavHostController) {
    // Kept as a State object as well as a delegate, because ServerFormContent takes the State
    // itself.
    val serversState = vm.servers.collectAsStateWithLifecycle()
    val servers by serversState
    val operationState = vm.operation.collectAsStateWithLifecycle()
    // Handed to ServerListItem; while it holds a server the removal dialog below is shown, and
    // clearing it to null dismisses the dialog.
    val deleteCandidate = remember { mutableStateOf<ServerProfileEntity?>(null) }
    val serverFocus = remember { FocusRequester() }
    val userFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val buttonFocus = remember { FocusRequester() }
    // The starting value comes from the list at first composition only; remember has no key, so a
    // later change in servers does not reset it.
    var adding by remember { mutableStateOf(servers.isEmpty()) }
    var editingServer by remember { mutableStateOf<ServerProfileEntity?>(null) }
    // Shared text states: the add form edits all four, and opening the edit dialog overwrites url,
    // user and password with the saved values.
    val name = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val user = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val nameFocus = remember { FocusRequester() }
    val addButtonFocusRequester = remember { FocusRequester() }
    val portalFocusRequester = remember { FocusRequester() }
    val m3uFocusRequester = remember { FocusRequester() }
    val xtreamFocusRequester = remember { FocusRequester() }

    // Runs each time adding changes; only the change to true moves focus.
    LaunchedEffect(adding) {
        if (adding) {
            // Give the form a moment to compose before focusing the name field.
            delay(80)
            // Assumes the form's name field is composed and attached by now; the 80 ms delay is
            // what gives it the chance.
            nameFocus.requestFocus()
        }
    }

    // The whole page scrolls vertically, so the lazy row and the form stack and can grow past the
    // screen height.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        // Under 700 dp the page padding drops from 56 to 20 dp and compact is also passed to the
        // form for tighter padding.
        val compact = maxWidth < 700.dp
        Column(Modifier.fillMaxWidth().padding(horizontal = if (compact) 20.dp else 56.dp, vertical = 32.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            TvPageHeader("Servidores Xtream", "Conecte sua conta para o AldeTra organizar canais, variantes, EPG, filmes e séries.")
            // The cards and the add toggle appear only once a server exists.
            if (servers.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Keyed by server id; ServerListItem is constructed per pass and invoked with
                    // the row item scope and index.
                    items(servers.size, key = { servers[it].id }) { ServerListItem(servers, vm, nav, deleteCandidate)(this, it) }
                }
                // Toggles the form; addButtonFocusRequester is attached so focus can be sent to
                // this button.
                FocusButton(if (adding) "Fechar formulário" else "Adicionar servidor", { adding = !adding }, Modifier.focusRequester(addButtonFocusRequester))
            }
            // With an empty list the form shows whatever adding holds, which is also why adding
            // starts true when no server exists.
            if (adding || servers.isEmpty()) {
                TvPanel(Modifier.widthIn(max = 760.dp).fillMaxWidth()) {
                    // Passes the screen's focus requesters and text states, so the form chains
                    // focus through fields it does not own.
                    ServerFormContent(compact, nameFocus, serverFocus, userFocus, passwordFocus, buttonFocus, vm, nav, serversState, name, url, user, password, operationState)
                }
            }
        }
    }

    // A long press on a server card asks before removing it; it can also be edited from here.
    deleteCandidate.value?.let { entity ->
        AlertDialog(
            onDismissRequest = { clearServerSelection(deleteCandidate) },
            title = removeServerTitle,
            text = { ServerRemoveMessage(entity) },
            confirmButton = { ServerRemoveButton(vm, entity, deleteCandidate) },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Sets editingServer before clearing the selection, so the removal dialog
                    // closes and the edit dialog opens on the next recomposition.
                    FocusButton("Editar", { editingServer = entity; clearServerSelection(deleteCandidate) })
                    ServerCancelButton(deleteCandidate)
                }
            },
            containerColor = AppColors.surface,
        )
    }

    // Shown while a server profile is selected.
    editingServer?.let { entity ->
        // The saved address and login fill the fields when the dialog opens.
        LaunchedEffect(entity.id) {
            // Keyed on the server id, so these writes happen once per opened server; typing
            // afterwards isn't overwritten by recomposition.
            url.value = entity.baseUrl.orEmpty()
            // Credentials come from the vault by server id; a missing entry gives empty fields,
            // and the save button then stays disabled.
            user.value = vm.container.vault.get(entity.id)?.username.orEmpty()
            password.value = vm.container.vault.get(entity.id)?.password.orEmpty()
        }
        // The dialog stays open until the callback passed to updateServer clears editingServer, or
        // the user dismisses or cancels.
        AlertDialog(
            onDismissRequest = { editingServer = null },
            confirmButton = {
                FocusButton("Testar e salvar", {
                    // Only the address and credentials are sent; the server's name is not edited
                    // here.
                    vm.updateServer(entity.id, url.value, user.value, password.value) { editingServer = null }
                }, enabled = url.value.isNotBlank() && user.value.isNotBlank() && password.value.isNotBlank())
            },
            dismissButton = { FocusButton("Cancelar", { editingServer = null }, secondary = true) },
            title = { Text("Editar Servidor") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Chains Servidor, Usuário and Senha by D-pad; the null previous means Up on
                    // the address field is not consumed by the form handler.
                    ServerFormField(url.value, { url.value = it }, "Servidor", "http://servidor.com:8080", serverFocus, null, userFocus, KeyboardType.Uri)
                    ServerFormField(user.value, { user.value = it }, "Usuário", "Seu usuário Xtream", userFocus, serverFocus, passwordFocus, KeyboardType.Text)
                    ServerFormField(password.value, { password.value = it }, "Senha", "Sua senha Xtream", passwordFocus, userFocus, buttonFocus, KeyboardType.Password, true)
                    (operationState.value as? OperationState.Error)?.let { Text(it.message, color = AppColors.error) }
                }
            },
            containerColor = AppColors.surface,
            titleContentColor = AppColors.textPrimary,
            textContentColor = AppColors.textSecondary
        )
    }
}

// Server list screen: a row of saved servers and a toggle for the add-server form.
@Composable
fun ServerListScreen(
    model: AppViewModel,
    navController: NavHostController,
    servers: State<List<ServerProfileEntity>>,
    isLoading: State<Boolean>
) {
    // Second overload: the caller supplies servers and loading as State, and the form starts
    // hidden; isLoading is not read in this body.
    var showForm by remember { mutableStateOf(false) }
    // The inputs are held here rather than inside ServerFormContent, so typed text survives closing
    // and reopening the form, which removes ServerFormContent from composition.
    val isConnecting = remember { mutableStateOf(false) }
    val nameInput = remember { mutableStateOf("") }
    val hostInput = remember { mutableStateOf("") }
    val userInput = remember { mutableStateOf("") }
    val passInput = remember { mutableStateOf("") }
    // One requester per form field plus the save button. They are passed down so ServerFormContent
    // can chain focus between them; remember keeps the same instances across recompositions.
    val firstField = remember { FocusRequester() }
    val hostField = remember { FocusRequester() }
    val userField = remember { FocusRequester() }
    val passField = remember { FocusRequester() }
    val saveButton = remember { FocusRequester() }

    // runCatching swallows the exception requestFocus throws when the requester is not yet
    // attached to a composed node.
    LaunchedEffect(showForm) {
        if (showForm) {
            delay(80)
            runCatching { firstField.requestFocus() }
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Three padding steps by width: at 650 dp it is 20 dp, at 800 dp 36 dp, at 1300 dp 56 dp.
        val pagePadding = when {
            maxWidth < 700.dp -> 20.dp
            maxWidth < 1100.dp -> 36.dp
            else -> 56.dp
        }
        val compact = maxWidth < 700.dp
        // Wide screens keep the form narrower: at 1300 dp it takes 58% of the column width, still
        // capped at 760 dp by widthIn below.
        val formWidthFraction = when {
            maxWidth >= 1200.dp -> 0.58f
            else -> 1f
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = pagePadding, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Caps the header and card row at 1080 dp while the outer column centres it.
            Column(
                modifier = Modifier
                    .widthIn(max = 1080.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "Servidores Xtream",
                    style = MaterialTheme.typography.headlineLarge
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Conecte sua conta para o AldeTra organizar canais, variantes, EPG, filmes e séries.",
                    color = AppColors.textSecondary
                )

                // The cards and the add toggle are built only when servers exist.
                if (servers.value.isNotEmpty()) {
                    Spacer(Modifier.height(22.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // items over the list itself, keyed by id; duplicate ids would make the
                        // lazy row throw.
                        items(servers.value, key = { it.id }) { server ->
                            Card(
                                modifier = Modifier
                                    .width(380.dp)
                                    .height(210.dp),
                                shape = RoundedCornerShape(18.dp),
                                colors = CardDefaults.cardColors(containerColor = AppColors.surface),
                                border = BorderStroke(1.dp, AppColors.surfaceAlt),
                                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                            ) {
                                Column(
                                    modifier = Modifier.padding(20.dp),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    Text(
                                        text = server.name,
                                        style = MaterialTheme.typography.titleLarge
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    Text(
                                        text = server.baseUrl.orEmpty(),
                                        color = AppColors.accentBlue,
                                        maxLines = 1
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    // The vault is read for each card on each recomposition to
                                    // show the stored username; a missing entry shows an empty
                                    // name.
                                    Text(
                                        text = "Usuário: ${model.container.vault.get(server.id)?.username.orEmpty()}",
                                        color = AppColors.textSecondary
                                    )
                                    Spacer(Modifier.height(18.dp))
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                                    ) {
                                        // isConnecting is one flag for the whole screen, so
                                        // pressing Entrar on any card disables Entrar and Remover
                                        // on every card.
                                        FocusButton(
                                            text = "Entrar",
                                            modifier = Modifier.weight(1f),
                                            primary = true,
                                            enabled = !isConnecting.value,
                                            onClick = {
                                                isConnecting.value = true
                                                model.activateServer(server.id)
                                                navController.navigate("live") {
                                                    // If live is already on top, this avoids
                                                    // stacking a second copy on a repeated press.
                                                    launchSingleTop = true
                                                }
                                            }
                                        )
                                        // Deletes at once; this overload has no confirmation
                                        // dialog.
                                        FocusButton(
                                            text = "Remover",
                                            modifier = Modifier.weight(1f),
                                            primary = false,
                                            enabled = !isConnecting.value,
                                            onClick = { model.deleteServer(server.id) }
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // The toggle sits inside the non-empty branch, so it is reachable only once at
                    // least one server exists.
                    Spacer(Modifier.height(18.dp))
                    FocusButton(
                        text = if (showForm) "Fechar formulário" else "Adicionar servidor",
                        onClick = { showForm = !showForm }
                    )
                }
            }

            if (showForm) {
                // Leaves more space above the form when no cards are shown above it.
                Spacer(Modifier.height(if (servers.value.isEmpty()) 28.dp else 18.dp))
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(formWidthFraction)
                        .widthIn(max = 760.dp),
                    shape = RoundedCornerShape(24.dp),
                    color = AppColors.surface,
                    tonalElevation = 8.dp,
                    shadowElevation = 12.dp,
                    border = BorderStroke(1.dp, AppColors.surfaceAlt)
                ) {
                    // The operation flow is collected here, inside the if, so it is observed only
                    // while the form is composed.
                    ServerFormContent(
                        compact = compact,
                        nameFocus = firstField,
                        serverFocus = hostField,
                        userFocus = userField,
                        passwordFocus = passField,
                        buttonFocus = saveButton,
                        model = model,
                        navController = navController,
                        servers = servers,
                        name = nameInput,
                        server = hostInput,
                        user = userInput,
                        password = passInput,
                        operationState = model.operation.collectAsStateWithLifecycle()
                    )
                }
            }

            Spacer(Modifier.height(32.dp))
        }
    }
}

// Form for a new server connection; saving navigates to the region screen of the new server.
@Composable
internal fun ServerFormContent(
    compact: Boolean,
    nameFocus: FocusRequester,
    serverFocus: FocusRequester,
    userFocus: FocusRequester,
    passwordFocus: FocusRequester,
    buttonFocus: FocusRequester,
    model: AppViewModel,
    navController: NavHostController,
    servers: State<List<ServerProfileEntity>>,
    name: MutableState<String>,
    server: MutableState<String>,
    user: MutableState<String>,
    password: MutableState<String>,
    operationState: State<OperationState>
) {
    // compact trims the padding from 32 by 30 dp to 20 by 22 dp.
    Column(
        modifier = Modifier.padding(
            horizontal = if (compact) 20.dp else 32.dp,
            vertical = if (compact) 22.dp else 30.dp
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The title reads the servers State directly, so it changes to Nova conexão as soon as the
        // first server is saved.
        Text(
            if (servers.serverListServers().isEmpty()) "Configure sua primeira conexão" else "Nova conexão",
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            "Use o controle remoto normalmente. As setas ↑ e ↓ navegam entre os campos.",
            color = AppColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(2.dp))
        // Field order for focus: name, server, user, password, then the save button; each call
        // names its own requester, the one above and the one below.
        ServerFormField(
            nameFieldValue(name), { setNameField(name, it) }, "Nome da conexão", "Ex.: Sala, Casa ou Principal",
            nameFocus, null, serverFocus, KeyboardType.Text
        )
        ServerFormField(
            serverFieldValue(server), { setServerField(server, it) }, "Servidor", "http://servidor.com:8080",
            serverFocus, nameFocus, userFocus, KeyboardType.Uri
        )
        ServerFormField(
            userFieldValue(user), { setUserField(user, it) }, "Usuário", "Seu usuário Xtream",
            userFocus, serverFocus, passwordFocus, KeyboardType.Text
        )
        ServerFormField(
            passwordFieldValue(password), { setPasswordField(password, it) }, "Senha", "Sua senha Xtream",
            passwordFocus, userFocus, buttonFocus, KeyboardType.Password, true
        )
        Spacer(Modifier.height(4.dp))
        // Enabled only when server, user and password are non-blank; the connection name may be
        // empty.
        FocusButton(
            text = "Testar e salvar",
            onClick = {
                model.addServer(
                    nameFieldValue(name),
                    serverFieldValue(server),
                    userFieldValue(user),
                    passwordFieldValue(password)
                ) { saved ->
                    navController.navigate(Routes.region(saved.id))
                }
            },
            modifier = Modifier
                .focusRequester(buttonFocus)
                .onPreviewKeyEvent { event ->
                    // Up from the button returns to the password field.
                    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                        passwordFocus.requestFocus()
                        true
                    } else {
                        false
                    }
                }
                .fillMaxWidth(),
            enabled = serverFieldValue(server).isNotBlank() &&
                userFieldValue(user).isNotBlank() &&
                passwordFieldValue(password).isNotBlank()
        )
        // Working text shows in the primary colour and Error text in the error colour; any other
        // state shows nothing.
        when (val state = operationState.serverListOperation()) {
            is OperationState.Working -> Text(
                state.message,
                Modifier.padding(top = 4.dp),
                color = AppColors.primary
            )
            is OperationState.Error -> Text(
                state.message,
                Modifier.padding(top = 4.dp),
                color = AppColors.error
            )
            else -> Unit
        }
    }
}

/**
 * Body text of the removal dialog; it names the server and notes that only the local connection is
 * removed.
 */
@Composable
internal fun ServerRemoveMessage(entity: ServerProfileEntity) {
    Text("A conexão ${entity.name} será removida deste aparelho. Esta ação não altera nada no servidor Xtream.")
}

/**
 * Deletes by id and then clears the selection, closing the dialog in the same click.
 */
@Composable
internal fun ServerRemoveButton(model: AppViewModel, entity: ServerProfileEntity, selectedServer: MutableState<ServerProfileEntity?>) {
    FocusButton(text = "Remover", onClick = { model.deleteServer(entity.id); clearServerSelection(selectedServer) })
}

/**
 * Only clears the selection, so the dialog closes and nothing is deleted.
 */
@Composable
internal fun ServerCancelButton(selectedServer: MutableState<ServerProfileEntity?>) {
    FocusButton(text = "Cancelar", onClick = { clearServerSelection(selectedServer) })
}

/**
 * Direct reads and writes of the field states; the form uses the readers both to show the text and
 * to build the addServer call, so both see the same current value.
 */
private fun nameFieldValue(state: MutableState<String>) = state.value
private fun setNameField(state: MutableState<String>, value: String) { state.value = value }
private fun serverFieldValue(state: MutableState<String>) = state.value
private fun setServerField(state: MutableState<String>, value: String) { state.value = value }
private fun userFieldValue(state: MutableState<String>) = state.value
private fun setUserField(state: MutableState<String>, value: String) { state.value = value }
private fun passwordFieldValue(state: MutableState<String>) = state.value
private fun setPasswordField(state: MutableState<String>, value: String) { state.value = value }

/**
 * Fills the available space with the app background colour and draws the content on top.
 */
@Composable
private fun AppBackground(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(AppColors.background)) { content() }
}

/**
 * Any dialog that shows while this state is non-null disappears on the next recomposition after
 * this write.
 */
private fun clearServerSelection(selectedServerState: MutableState<ServerProfileEntity?>) {
    selectedServerState.value = null
}

/**
 * One single-line form input. focusRequester is attached to this field, previousFocus and
 * nextFocus are the neighbours for D-pad and keyboard Next; password masks the text.
 */
@Composable
private fun ServerFormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    focusRequester: FocusRequester,
    previousFocus: FocusRequester?,
    nextFocus: FocusRequester,
    keyboardType: KeyboardType,
    password: Boolean = false
) {
    // ImeAction.Next plus onNext moves to nextFocus when the on-screen keyboard's Next key is
    // pressed, the same target as D-pad Down.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { nextFocus.requestFocus() }),
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .focusProperties {
                // Declares the same neighbours for the framework's focus search, so Down and Up
                // still reach them if the key handler below does not consume the event.
                down = nextFocus
                // Up is set only when a previous field exists; on the first field the default
                // upward search applies.
                previousFocus?.let { up = it }
            }
            .onPreviewKeyEvent { keyEvent ->
                moveServerFormFocus(keyEvent, previousFocus, nextFocus)
            },
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = AppColors.textPrimary,
            unfocusedTextColor = AppColors.textPrimary,
            focusedContainerColor = AppColors.surface,
            unfocusedContainerColor = AppColors.surface,
            cursorColor = AppColors.primary,
            focusedBorderColor = AppColors.focus,
            unfocusedBorderColor = AppColors.divider,
            focusedLabelColor = AppColors.primary,
            unfocusedLabelColor = AppColors.textSecondary,
            focusedPlaceholderColor = AppColors.textMuted,
            unfocusedPlaceholderColor = AppColors.textMuted
        )
    )
}

// Moves focus between form fields on D-pad down/up key presses.
private fun moveServerFormFocus(
    event: KeyEvent,
    previousFocus: FocusRequester?,
    nextFocus: FocusRequester
): Boolean {
    // Only key-down is handled; key-up returns false and passes through to the field, so each
    // press moves focus once.
    if (event.type != KeyEventType.KeyDown) {
        return false
    }
    // Down always has a target and is consumed. Up is consumed only when a previous field exists:
    // on the name field it returns false and the event goes on to the text field.
    return when (event.key) {
        Key.DirectionDown -> {
            nextFocus.requestFocus()
            true
        }

        Key.DirectionUp -> {
            if (previousFocus != null) {
                previousFocus.requestFocus()
                true
            } else {
                false
            }
        }

        else -> false
    }
}

/**
 * Same screen with the older argument order; it forwards through named arguments to the overload
 * below.
 */
@Composable
fun RegionScreen(vm: AppViewModel, nav: NavHostController, serverId: String) {
    // The fuller RegionScreen holds the panel with the states' grid.
    RegionScreen(model = vm, serverId = serverId, controller = nav)
}

/**
 * label and helper are the card's two text lines; content is the string drawn as the QR code and
 * shown as text in debug builds.
 */
data class QrWidget(
    val label: String,
    val helper: String,
    val content: String,
)

/**
 * Asks for the user's state for this server; any choice stores the region for serverId and then
 * opens that server's sync route.
 */
@Composable
fun RegionScreen(model: AppViewModel, serverId: String, controller: NavHostController) {
    /**
     * Centres a panel capped at 1040 dp within a 28 dp margin.
     */
    Box(Modifier.fillMaxSize().padding(28.dp), Alignment.Center) {
        TvPanel(Modifier.widthIn(max = 1040.dp).fillMaxWidth()) {
            TvPageHeader(
                title = "Qual é seu estado?",
                subtitle = "Isso prioriza afiliadas regionais. Você pode alterar a preferência por canal depois.",
            )
            Spacer(Modifier.height(22.dp))
            // Keyed on model, serverId and controller, so the lambda is reused across
            // recompositions and rebuilt whenever one of them changes. This stops it from keeping
            // an old serverId.
            val selectNone = remember(model, serverId, controller) {
                {
                    // Stores no region for this server before moving on.
                    model.setRegion(serverId, null)
                    controller.navigate(Routes.sync(serverId))
                }
            }
            // A null region means no regional preference. The flow still goes on to sync the same
            // server.
            FocusButton("Não definir região", selectNone, Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            // Six fixed columns with the grid height capped at 340 dp; a longer code list scrolls
            // inside the grid, and n codes fill n divided by six rounded up rows.
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                modifier = Modifier.fillMaxWidth().heightIn(max = 340.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val codes = BrazilianStates.codes
                // Each code gets a compact 48 dp button; pressing it stores that code as the
                // region and pushes the sync route for the same server.
                items(codes) { code ->
                    FocusButton(
                        text = code,
                        onClick = {
                            model.setRegion(serverId, code)
                            controller.navigate(Routes.sync(serverId))
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        compact = true,
                    )
                }
            }
        }
    }
}

/**
 * Starts the sync for serverId and shows progress, the finished view or the error panel from the
 * shared operation state.
 */
@Composable
fun SyncScreen(vm: AppViewModel, nav: NavHostController, serverId: String) {
    val operation by vm.operation.collectAsStateWithLifecycle()
    // Keyed on serverId, so sync starts once when the screen enters and again only for a different
    // server, not on each recomposition.
    LaunchedEffect(serverId) { vm.sync(serverId) }
    Box(Modifier.fillMaxSize(), Alignment.Center) {
        // Working and Success share the same panel frame; Error uses a surface with a red-tinted
        // border; any other state shows the loading indicator.
        when (val state = operation) {
            is OperationState.Working -> TvPanel(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp)) {
                SyncProgressContent(state, vm, nav)
            }

            is OperationState.Success -> TvPanel(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp)) {
                SyncDoneContent(state, vm, nav)
            }

            is OperationState.Error -> Surface(
                modifier = Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp),
                shape = RoundedCornerShape(18.dp),
                color = AppColors.surface,
                contentColor = AppColors.textPrimary,
                border = BorderStroke(1.dp, AppColors.error.copy(alpha = 0.70f)),
            ) {
                SyncErrorContent(state, vm, serverId, nav)
            }

            else -> LoadingState()
        }
    }
}

/**
 * Shown instead of the app when the licence doesn't allow use: why, the device's activation code,
 * the activation address as a QR code, and a retry that asks the licence server again.
 */
@Composable
fun LicenseBlockedScreen(state: LicenseSnapshot, onRetry: () -> Unit) {
    // A missing activation code becomes an empty string, which is what both the text and the
    // activation URL then use.
    val code = state.activationCode.orEmpty()
    Box(Modifier.fillMaxSize().background(AppColors.background).padding(36.dp), Alignment.Center) {
        Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
            TvPanel(Modifier.widthIn(max = 560.dp)) {
                // Only the EXPIRED code gets the expired label; every other blocking code shows
                // the generic not-allowed label.
                StatusPill(if (state.code == LicenseCode.EXPIRED) "Licença expirada" else "Uso não liberado", AppColors.error)
                Text("AldeTra precisa de uma licença ativa", color = AppColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
                // Falls back to the enum name of the code when the snapshot carries no message.
                Text(state.message ?: state.code.name, color = AppColors.textSecondary)
                Text("Código do aparelho", color = AppColors.textMuted)
                Text(code, color = AppColors.focus, style = MaterialTheme.typography.headlineLarge)
                // autoFocus puts the remote's focus on retry when the screen appears.
                FocusButton("Tentar novamente", onRetry, autoFocus = true)
            }
            // The QR encodes the activation URL built from the device code; the card is fixed at
            // 240 dp wide beside the panel.
            QrPairCard(QrWidget("Ativar este aparelho", "Leia o código com o celular", LicenseManager.activationUrl(code)), Modifier.width(240.dp))
        }
    }
}

/** While the licence is a trial, says until when it runs. */
@Composable
fun TrialStartupNotice(state: LicenseSnapshot) {
    // Emits nothing for any code other than TRIAL.
    if (state.code != LicenseCode.TRIAL) return
    // Formats the expiry with a Brazilian Portuguese locale and the device's default time zone;
    // with no expiry the pill drops the date.
    val until = state.expiresAtEpochMs?.let { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(it)) }
    StatusPill(if (until != null) "Teste gratuito até $until" else "Teste gratuito", AppColors.warning)
}

/**
 * Panel with two one-line captions, the QR code at 148 dp and, in debug builds only, the encoded
 * text.
 */
@Composable
private fun QrPairCard(widget: QrWidget, modifier: Modifier) {
    TvPanel(
        modifier = modifier,
    ) {
        Text(widget.label, color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(widget.helper, color = AppColors.textMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Debug builds show the raw content so the encoded address can be checked on screen.
        if (BuildConfig.DEBUG) Text("URL: ${widget.content}", color = AppColors.textMuted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(10.dp))
        Box(Modifier.fillMaxWidth(), Alignment.Center) {
            QrCode(widget.content, 148.dp)
        }
    }
}

// Composable content of the sync screen: the progress view while the library updates,
// the completion view, and the small actions they call.

@Composable
private fun ColumnScope.SyncProgressContent(state: OperationState.Working, model: AppViewModel, controller: NavHostController) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(38.dp), color = AppColors.primary)
        Spacer(Modifier.width(18.dp))
        Column {
            Text("Atualizando biblioteca", color = AppColors.textPrimary, style = MaterialTheme.typography.headlineMedium)
            Text(state.message, color = AppColors.textSecondary)
        }
    }
    // The bar appears only with a known total. coerceAtLeast(1) keeps the division safe; 30 done
    // of 120 gives 0.25.
    if (state.total > 0) {
        Spacer(Modifier.height(20.dp))
        LinearProgressIndicator(
            progress = { state.done.toFloat() / state.total.coerceAtLeast(1) },
            modifier = Modifier.fillMaxWidth(),
            color = AppColors.primary,
            trackColor = AppColors.surfaceAlt
        )
        Spacer(Modifier.height(6.dp))
        Text("${state.done} / ${state.total}", color = AppColors.textMuted, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(20.dp))
    // Cancels the running sync, then pops back to the screen that opened the sync.
    FocusButton("Cancelar", { model.cancelSync(); controller.popBackStack() })
}

/**
 * Finished view: the success message with a button to enter live TV and one to open the mapping
 * diagnostics.
 */
@Composable
private fun ColumnScope.SyncDoneContent(state: OperationState.Success, model: AppViewModel, controller: NavHostController) {
    Text("Biblioteca pronta", color = AppColors.success, style = MaterialTheme.typography.headlineLarge)
    Spacer(Modifier.height(10.dp))
    Text(state.message, color = AppColors.textSecondary)
    Spacer(Modifier.height(24.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Clears the operation before replacing the back stack with live, so the next collector of
        // the operation state does not get this Success.
        FocusButton("Entrar na TV", { model.clearOperation(); controller.resetTo("live") })
        // Pushes diagnostics on top of this screen, so Back returns to the finished view.
        FocusButton("Ver organização", { controller.navigate("mapping-diagnostics") })
    }
}

// Error panel shown when a sync stops, with retry, diagnostics and back actions.
@Composable
fun SyncErrorContent(
    state: OperationState.Error,
    model: AppViewModel,
    serverId: String,
    controller: NavHostController
) {
    // Content of the error surface: title, the error message, a note about kept data and three
    // actions.
    Column(
        Modifier.padding(horizontal = 30.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Sincronização interrompida",
            color = AppColors.error,
            style = MaterialTheme.typography.headlineLarge
        )
        Spacer(Modifier.height(12.dp))
        Text(
            state.message,
            color = AppColors.textPrimary,
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Os dados já salvos foram preservados. O diagnóstico registra a etapa e o erro técnico.",
            color = AppColors.textSecondary
        )
        Spacer(Modifier.height(22.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Retrying reuses the same serverId this panel received.
            FocusButton("Tentar novamente", { model.sync(serverId) })
            // Pushes the general diagnostics route on top of the sync screen.
            FocusButton("Ver diagnóstico", { controller.navigate("diagnostics") })
            // Pops the sync screen, returning to the screen below it.
            FocusButton("Voltar", { controller.popBackStack() })
        }
    }
}

/**
 * Top tab bar. current is the route of the calling screen; currentFocusRequester, when given, is
 * attached to that tab so the caller can move focus to it, and onItemFocused fires when any tab
 * gains focus.
 */
@Composable
fun MainNav(
    nav: NavHostController,
    current: String,
    currentFocusRequester: FocusRequester? = null,
    onItemFocused: (() -> Unit)? = null
) {
    // Labels paired with routes; current is compared against these route strings to mark the
    // selected tab.
    val items = listOf(
        "INÍCIO" to "home",
        "TV" to "live",
        "FILMES" to "movies",
        "SÉRIES" to "series",
        "FAVORITOS" to "favorites",
        "BUSCA" to "search",
        "CONFIGURAÇÕES" to "settings"
    )
    Surface(
        color = AppColors.backgroundElevated,
        contentColor = AppColors.textPrimary,
        shadowElevation = 3.dp
    ) {
        LazyRow(
            Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each entry is destructured into its label and its route.
            items(items) { (label, route) ->
                val selected = current == route
                // Only the tab matching current gets the requester; without a requester no tab has
                // one and focus follows normal search.
                val itemModifier = Modifier
                    .then(
                        if (selected && currentFocusRequester != null) {
                            Modifier.focusRequester(currentFocusRequester)
                        } else {
                            Modifier
                        }
                    )
                    .onFocusChanged { state ->
                        if (state.isFocused) {
                            // Invoked for whichever tab gains focus, not only the selected one.
                            onItemFocused?.invoke()
                        }
                    }

                FocusChip(
                    text = label,
                    selected = selected,
                    modifier = itemModifier
                ) {
                    // Pops back to the graph's start destination saving state, reuses an instance
                    // already on top and restores any saved state, so moving between tabs keeps
                    // one entry per tab and each tab's own stack.
                    nav.navigate(route) {
                        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
        }
    }
}

// The home rows: continue watching with progress, the Minha TV channels, movies and series.
@Composable
private fun HomeScreenContent(
    history: List<WatchHistoryEntity>,
    customByChannel: Map<String, ChannelCustomizationEntity>,
    myTvChannels: List<CanonicalChannelEntity>,
    live: List<CanonicalChannelEntity>,
    nav: NavHostController,
    manualOrderIds: List<String>,
    myTvId: String?,
    visibleMyTv: List<CanonicalChannelEntity>,
    movies: List<VodItemEntity>,
    series: List<SeriesItemEntity>,
    vm: AppViewModel,
    scope: BoxWithConstraintsScope,
) {
    // Below 900 dp poster cards are 140 dp wide, otherwise 170 dp; posters are 1.5 times as tall,
    // and history cards take that height as their width: 170 gives 255 dp.
    val posterCard = if (scope.maxWidth < 900.dp) 140.dp else 170.dp
    val posterImageHeight = posterCard * 1.5f
    val liveCard = posterCard * 1.5f
    // Wraps the lists in State that always holds the latest value, so history rows read current
    // channel lists without being rebuilt.
    val myTvState = rememberUpdatedState(myTvChannels)
    val liveState = rememberUpdatedState(live)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 36.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The continue-watching row is built only when the filtered history has entries.
        if (history.isNotEmpty()) {
            item { SectionTitle("Continuar assistindo") }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Keys combine type and item id, such as "VOD:42", so a movie and a channel
                    // with the same id don't clash.
                    items(history.size, key = { "${history[it].type}:${history[it].itemId}" }) { index ->
                        Column(Modifier.width(liveCard)) {
                            // Called with the row's item scope; myTvId falls back to an empty
                            // string when no My TV category exists.
                            WatchHistoryRowItem(history, customByChannel, liveCard, nav, manualOrderIds, myTvId.orEmpty(), myTvState, liveState)(this@items, index)
                            val entry = history[index]
                            // The bar is skipped when the length is zero; 30 minutes watched of 90
                            // gives about 0.33.
                            if (entry.durationMs > 0) {
                                LinearProgressIndicator(
                                    progress = { entry.positionMs.toFloat() / entry.durationMs },
                                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                    color = AppColors.primary,
                                    trackColor = AppColors.surfaceAlt,
                                )
                            }
                        }
                    }
                }
            }
        }
        // The title always shows; the message below takes its place when no channel passes the
        // filters.
        item { SectionTitle("Minha TV") }
        if (visibleMyTv.isEmpty()) item { Column(content = emptyMyTvMessage) }
        items(visibleMyTv, key = { it.id }) { channel ->
            val custom = customByChannel[channel.id]
            // A non-blank custom name replaces the display name; custom logo and number replace
            // the channel's own only when not null.
            HomeChannelListRow(
                vm, channel, custom?.customName?.takeIf { it.isNotBlank() } ?: channel.displayName,
                custom?.customLogoUrl ?: channel.logoUrl, custom?.customNumber ?: channel.channelNumber,
                onClick = { nav.navigate(Routes.player(channel.id, myTvId)) },
                onLongClick = { nav.navigate(Routes.channelEditor(channel.id)) },
            )
        }
        // Movie and series rows appear only when their filtered lists are non-empty.
        if (movies.isNotEmpty()) {
            item { SectionTitle("Filmes") }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    items(movies.size, key = { movies[it].id }) { VodRowItem(movies, posterCard, posterImageHeight, nav)(this, it) }
                }
            }
        }
        // Each series card is built by HomeSeriesItem with the shared poster sizes.
        if (series.isNotEmpty()) {
            item { SectionTitle("Séries") }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    items(series.size, key = { series[it].id }) { HomeSeriesItem(series, posterCard, posterImageHeight, nav)(this, it) }
                }
            }
        }
    }
}

// Home list row of one channel, showing its current programme.
@Composable
private fun HomeChannelListRow(
    model: AppViewModel,
    entity: CanonicalChannelEntity,
    title: String,
    logoUrl: String,
    channelNumber: Int?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Keyed on the channel id and starting from an empty pair; the current and next programmes are
    // fetched once per id and not refreshed while the row stays composed.
    val epg by produceState<Pair<EpgProgramEntity?, EpgProgramEntity?>>(initialValue = null to null, entity.id) {
        value = model.container.library.currentAndNext(entity.id)
    }
    // Only the current programme is shown; next is fetched but not read here.
    val now = epg.first?.title?.let { "Agora: $it" } ?: "Sem programação no momento"
    // The channel number becomes the meta text; with no number it is null.
    TvListItem(
        title = title,
        subtitle = now,
        logoUrl = logoUrl,
        modifier = Modifier.fillMaxWidth(),
        height = 92.dp,
        metaText = channelNumber?.let { "Canal $it" },
        onClick = onClick,
        onLongClick = onLongClick,
    )
}

// Collects the app's flows, filters channels, movies, series and watch history against hidden
// and blocked content, and lays out the home screen.
@Composable fun HomeScreen(vm:AppViewModel,nav:NavHostController){val live by vm.live.collectAsStateWithLifecycle(); val myTvChannels by vm.myTvChannels.collectAsStateWithLifecycle(); val movies by vm.movies.collectAsStateWithLifecycle(); val series by vm.series.collectAsStateWithLifecycle(); val history by vm.history.collectAsStateWithLifecycle(); val customCategories by vm.customCategories.collectAsStateWithLifecycle(); val customizations by vm.channelCustomizations.collectAsStateWithLifecycle(); val categoryCustomizations by vm.categoryCustomizations.collectAsStateWithLifecycle(); val technical by vm.technical.collectAsStateWithLifecycle(); val activeServer by vm.activeServer.collectAsStateWithLifecycle(); val blockedChannels by vm.blockedLiveChannels.collectAsStateWithLifecycle(); val blockedLiveCategories by vm.blockedLiveCategories.collectAsStateWithLifecycle(); val blockedCustomCategories by vm.blockedCustomCategories.collectAsStateWithLifecycle(); val blockedVodCategories by vm.blockedVodCategories.collectAsStateWithLifecycle(); val blockedSeriesCategories by vm.blockedSeriesCategories.collectAsStateWithLifecycle()
    // The My TV category is the first custom category whose id ends in ":my-tv"; recomputed only
    // when the category list changes.
    val myTv = remember(customCategories) { customCategories.firstOrNull { it.id.endsWith(":my-tv") } }
    // Builds the source id passed to the player, such as "custom:p1:my-tv" for category
    // "p1:my-tv"; null when no My TV category exists.
    val myTvId = myTv?.let { "custom:${it.id}" }
    // The My TV channel ids in the order the flow delivers them.
    val manualOrderIds = remember(myTvChannels) { myTvChannels.map { it.id } }
    val activeServerId = activeServer?.id
    // Blocked keys are stored as server id, colon, category id. Hiding applies only with
    // hideBlockedContent on, an active server and a PIN. For server "s1" with keys ["s1:10",
    // "s2:7"] the hidden set is {"10"}; otherwise it is empty.
    val hiddenLiveCategoryIds = remember(blockedLiveCategories, activeServerId, technical.hideBlockedContent) { if (!technical.hideBlockedContent || activeServer == null || !vm.container.pinManager.hasPin()) emptySet() else blockedLiveCategories.mapNotNull { key -> key.takeIf { it.startsWith("$activeServerId:") }?.removePrefix("$activeServerId:") }.toSet() }
    // Same prefix filtering for movie categories.
    val hiddenVodCategoryIds = remember(blockedVodCategories, activeServerId, technical.hideBlockedContent) { if (!technical.hideBlockedContent || activeServer == null || !vm.container.pinManager.hasPin()) emptySet() else blockedVodCategories.mapNotNull { key -> key.takeIf { it.startsWith("$activeServerId:") }?.removePrefix("$activeServerId:") }.toSet() }
    // Same prefix filtering for series categories.
    val hiddenSeriesCategoryIds = remember(blockedSeriesCategories, activeServerId, technical.hideBlockedContent) { if (!technical.hideBlockedContent || activeServer == null || !vm.container.pinManager.hasPin()) emptySet() else blockedSeriesCategories.mapNotNull { key -> key.takeIf { it.startsWith("$activeServerId:") }?.removePrefix("$activeServerId:") }.toSet() }
    // My TV as a whole is hidden only when its category id is blocked and hiding is active with a
    // PIN set.
    val myTvCategoryHidden = technical.hideBlockedContent && vm.container.pinManager.hasPin() && myTv != null && myTv.id in blockedCustomCategories
    // Empty when there is no My TV, when it is marked hidden or when its category is blocked.
    // Otherwise each channel drops out if its customization is hidden, or if it is blocked while
    // hiding with a PIN is active.
    val visibleMyTv=remember(myTvChannels,customizations,myTvId,blockedChannels,myTvCategoryHidden,technical.hideBlockedContent){if(myTvId==null||myTv?.hidden==true||myTvCategoryHidden)emptyList()else myTvChannels.filter{ch->val custom=customizations.firstOrNull{it.logicalChannelId==ch.id}; custom?.hidden!=true && (!technical.hideBlockedContent||!vm.container.pinManager.hasPin()||ch.id !in blockedChannels)}}
    // Movies with no category stay visible; others drop out when their category is in the hidden
    // set. With hiding off or no PIN the list passes unchanged.
    val visibleMovies=remember(movies,hiddenVodCategoryIds,technical.hideBlockedContent){if(!technical.hideBlockedContent || !vm.container.pinManager.hasPin())movies else movies.filter{movie -> movie.categoryId==null || movie.categoryId !in hiddenVodCategoryIds}}
    // Series follow the same rule as movies, using the series hidden set.
    val visibleSeries=remember(series,hiddenSeriesCategoryIds,technical.hideBlockedContent){if(!technical.hideBlockedContent || !vm.container.pinManager.hasPin())series else series.filter{entry -> entry.categoryId==null || entry.categoryId !in hiddenSeriesCategoryIds}}
    // Filters history in a coroutine, since episodes need library lookups. LIVE entries found in
    // My TV only check the blocked channel ids; other LIVE entries must exist in live, be
    // unblocked and sit in a visible category. VOD entries must exist in movies. EPISODE entries
    // need their series found and visible. Unknown types are kept.
    val visibleHistory by produceState(history,history,technical.hideBlockedContent,blockedChannels,hiddenLiveCategoryIds,hiddenVodCategoryIds,hiddenSeriesCategoryIds,myTvChannels){if(!technical.hideBlockedContent || !vm.container.pinManager.hasPin())value=history else{value=history.filter{entry->when(entry.type){"LIVE"->{val custom=myTvChannels.firstOrNull{it.id==entry.itemId}; if(custom!=null)custom.id !in blockedChannels else{val channel=live.firstOrNull{it.id==entry.itemId}; channel!=null && channel.id !in blockedChannels && channel.originalCategoryId!in hiddenLiveCategoryIds}}"VOD"->{val movie=movies.firstOrNull{it.id==entry.itemId}; movie!=null && (movie.categoryId==null || movie.categoryId!in hiddenVodCategoryIds)}"EPISODE"->{val episode=vm.container.library.episode(entry.itemId); val parentSeries=episode?.let{vm.container.library.seriesItem(it.seriesId)}; parentSeries!=null && (parentSeries.categoryId==null || parentSeries.categoryId!in hiddenSeriesCategoryIds)}else->true}}}}
    // Map by logical channel id; when two customizations share an id, associateBy keeps the later
    // one.
    val customByChannel = remember(customizations) { customizations.associateBy { it.logicalChannelId } }
    // MainNav is marked with the home route; the content gets this BoxWithConstraints scope to
    // size its cards from maxWidth.
    Column(Modifier.fillMaxSize()) { MainNav(nav,"home"); BoxWithConstraints(Modifier.fillMaxSize()) { HomeScreenContent(visibleHistory, customByChannel, myTvChannels, live, nav, manualOrderIds, myTvId, visibleMyTv, visibleMovies, visibleSeries, vm, this) } }
}

/**
 * Thin route helpers; navigateToLive and navigateToLiveFromMore both push live with no navigation
 * options.
 */
private fun NavHostController.navigateToLive() = navigate("live")

private fun NavHostController.navigateToGuide() = navigate("guide")

private fun NavHostController.navigateToSearch() = navigate("search")

/**
 * Opens the channel editor route for the given channel's id.
 */
private fun NavHostController.navigateToChannelEditor(channel: CanonicalChannelEntity) =
    navigate(Routes.channelEditor(channel.id))

private fun NavHostController.navigateToLiveFromMore() = navigate("live")

/**
 * Each accessor just returns the State's current value; when called during composition the read
 * subscribes the caller to later changes.
 */
private fun State<List<ServerProfileEntity>>.bootstrapServers() = value

private fun State<List<UserProfileEntity>>.bootstrapUsers() = value

private fun State<List<UserProfileEntity>>.profileSelectUsers() = value

private fun State<List<ServerProfileEntity>>.serverListServers() = value

private fun State<OperationState>.serverListOperation() = value

private fun MutableState<ServerProfileEntity?>.setServerListSelected(server: ServerProfileEntity) {
    value = server
}

/**
 * The delegated local writes straight through to this MutableState, so assigning it sets the
 * receiver's value.
 */
private fun MutableState<String>.setServerListPriority(text: String) {
    var server by this
    server = text
}

private fun MutableState<String>.setServerListManualEpg(text: String) {
    var server by this
    server = text
}

private fun MutableState<String>.setServerListGroupId(text: String) {
    var server by this
    server = text
}

private fun MutableState<String>.setServerListLabel(text: String) {
    var server by this
    server = text
}

private fun State<OperationState>.syncOperation() = value

private fun State<Pair<EpgProgramEntity?, EpgProgramEntity?>>.homeChannelEpgPair() =
    value

private fun State<List<CanonicalChannelEntity>>.homeChannels() =
    value

private fun State<List<CanonicalChannelEntity>>.homeFavoriteChannels() =
    value

private fun State<List<VodItemEntity>>.homeVodItems() =
    value

private fun State<List<SeriesItemEntity>>.homeSeriesItems() =
    value

private fun State<List<WatchHistoryEntity>>.homeWatchHistory() =
    value

private fun State<List<CustomCategoryEntity>>.homeCustomCategories() =
    value

private fun State<List<ChannelCustomizationEntity>>.homeChannelCustomizations() =
    value

private fun State<List<CategoryCustomizationEntity>>.homeCategoryCustomizations() =
    value

private fun State<TechnicalSettings>.homeTechnicalSettings() =
    value

private fun State<ServerProfileEntity?>.homeServerProfile() =
    value

private fun State<List<String>>.homeStringList1() =
    value

private fun State<List<String>>.homeStringList2() =
    value

private fun State<List<String>>.homeStringList3() =
    value

private fun State<List<String>>.homeStringList4() =
    value

private fun State<List<String>>.homeStringList5() =
    value

private fun State<List<WatchHistoryEntity>>.homeWatchHistoryRecent() =
    value

/**
 * Callable item for the home series row: it holds the list and poster sizes, and the lazy row
 * calls it with an index into that list.
 */
private class HomeSeriesItem(
    private val items: List<SeriesItemEntity>,
    private val posterCard: Dp,
    private val posterImageHeight: Dp,
    private val nav: NavHostController
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within the list; the row's count comes from the same list, so it
        // does.
        val item = items[index]
        // Keyed on nav and item, so the click handler is rebuilt only when the series item or
        // controller changes.
        val onClick = remember(nav, item) {
            SeriesDetailClick(nav, item)
        }
        // aspect 0.6666667 is two thirds, a portrait poster shape at the given width and image
        // height.
        TvCard(
            item.name,
            item.genre,
            item.cover,
            modifier = Modifier.width(posterCard),
            aspect = 0.6666667f,
            imageHeight = posterImageHeight,
            onClick = onClick
        )
    }
}

/**
 * Callable item for the profile row: choosing a card activates that profile and resets the stack
 * to live.
 */
private class ProfileItem(
    private val items: List<UserProfileEntity>,
    private val cardWidth: Dp,
    private val vm: AppViewModel,
    private val nav: NavHostController
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val profile = items[index]
        // Activation is requested before the reset, so the live screen is entered with the new
        // profile selected.
        val onClick = remember(vm, profile, nav) {
            {
                vm.activateProfile(profile.id)
                nav.resetTo("live")
            }
        }
        TvCard(
            title = profile.name,
            subtitle = if (profile.isKids) "Perfil infantil" else "Perfil",
            modifier = Modifier.width(cardWidth),
            onClick = onClick
        )
    }
}

/**
 * Grid item for a region code, invoked with the grid item scope, which it ignores, and an index
 * into items.
 */
class RegionScreenItem(private val items: List<String>, private val vm: AppViewModel, private val serverId: String, private val nav: NavHostController) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyGridItemScope, i: Int) {
                val region = items[i]
                // The action is remembered per view model, server, code and controller, so an old
                // serverId is not kept.
                val onClick = remember(vm, serverId, region, nav) { RegionSelectAction(vm, serverId, region, nav) }
                FocusButton(region, onClick, Modifier.fillMaxWidth())

    }
}

/**
 * Stores the chosen region for the server and then pushes the sync route for it, the same steps as
 * the grid buttons in RegionScreen.
 */
private class RegionSelectAction(
    private val vm: AppViewModel,
    private val serverId: String,
    private val code: String,
    private val nav: NavHostController
) : () -> Unit {
    override fun invoke() {
        vm.setRegion(serverId, code)
        nav.navigate(Routes.sync(serverId))
    }
}

/**
 * Only activates the profile; unlike the click in ProfileItem it does not navigate.
 */
private class ActivateProfileAction(
    private val vm: AppViewModel,
    private val profile: UserProfileEntity
) : () -> Unit {
    override fun invoke() {
        vm.activateProfile(profile.id)
    }
}

/**
 * Tab item variant built on FocusButton: the current route's tab gets the focus requester and the
 * selected look.
 */
private class MainNavFocusItem(
    private val items: List<Pair<String, String>>,
    private val current: String?,
    private val nav: NavHostController,
    private val currentFocusRequester: FocusRequester,
    private val onItemFocused: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (label, route) = items[index]
        FocusButton(
            text = label,
            onClick = remember(route, current, nav) {
                {
                    // Pressing the tab of the current route does nothing; other tabs navigate with
                    // launchSingleTop only, without the popUpTo and state restore that MainNav
                    // uses.
                    if (route != current) {
                        nav.navigate(route) { launchSingleTop = true }
                    }
                }
            },
            isSelected = route == current,
            focusRequester = if (route == current) currentFocusRequester else null,
            onFocused = onItemFocused
        )
    }
}
