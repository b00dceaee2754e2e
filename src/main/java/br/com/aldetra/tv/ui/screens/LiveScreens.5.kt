package br.com.aldetra.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.player.PlayerStatus
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.KeepScreenOnDuringPlayback
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf

@Composable
fun LivePlayerScreen(vm: AppViewModel, nav: NavHostController, channelId: String, categoryKey: String? = null) {
    KeepScreenOnDuringPlayback()
    val player = vm.container.player
    val playerState by player.state.collectAsStateWithLifecycle()
    val channels by vm.live.collectAsStateWithLifecycle()
    val myTvChannels by vm.myTvChannels.collectAsStateWithLifecycle()
    val categories by vm.liveCategories.collectAsStateWithLifecycle()
    val customCategories by vm.customCategories.collectAsStateWithLifecycle()
    val technical by vm.technical.collectAsStateWithLifecycle()
    val channelLayouts by vm.channelCustomizations.collectAsStateWithLifecycle()
    val categoryLayouts by vm.categoryCustomizations.collectAsStateWithLifecycle()
    val server by vm.activeServer.collectAsStateWithLifecycle()
    val blockedChannels by vm.blockedLiveChannels.collectAsStateWithLifecycle()
    val blockedCategories by vm.blockedLiveCategories.collectAsStateWithLifecycle()
    val blockedCustomCategories by vm.blockedCustomCategories.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    val playerFocusRequester = remember { FocusRequester() }
    // Keyed on categoryKey, so a new navigation argument resets the selection. Changes made in the
    // drawer last only while that argument stays the same.
    val activeCategoryKey = remember(categoryKey) { mutableStateOf(categoryKey) }

    // categoria customizada "default" (Meus Canais) — alimenta as linhas virtuais da categoria padrão
    val defaultCustomCategory = remember(customCategories) {
        // The default custom category is recognised only by the ":my-tv" suffix on its id.
        customCategories.firstOrNull { it.id.endsWith(":my-tv") }
    }
    val defaultCustomKey = defaultCustomCategory?.let { "custom:${it.id}" }

    // IDs dos canais da categoria custom ativa.
    val customMembershipFlow = remember(activeCategoryKey.value) {
        if (activeCategoryKey.value?.startsWith("custom:") == true) vm.container.library.customCategoryMembershipIdsFlow(activeCategoryKey.value!!.removePrefix("custom:"))
        else flowOf(emptyList())
    }
    val customMembershipIds by customMembershipFlow.collectAsState(emptyList())
    // Categorias do servidor ativo bloqueadas com PIN, ocultadas quando o conteúdo bloqueado fica escondido.
    val activeServerId = server?.id
    val permanentlyHiddenServerCategoryIds = remember(blockedCategories, activeServerId, technical.hideBlockedContent) {
        // Blocked content is only hidden while a PIN exists. Stored ids look like
        // "<serverId>:<categoryId>", and only the active server's entries are kept, with the
        // prefix stripped.
        if (technical.hideBlockedContent && server != null && vm.container.pinManager.hasPin()) {
            blockedCategories
                .mapNotNull { if (it.startsWith("${server!!.id}:")) it.removePrefix("${server!!.id}:") else null }
                .toSet()
        } else emptySet()
    }
    val blockedChannelIds = remember(blockedChannels, technical.hideBlockedContent) {
        if (technical.hideBlockedContent && vm.container.pinManager.hasPin()) blockedChannels.toSet() else emptySet()
    }
    val blockedCustomCategoryIds = remember(blockedCustomCategories, technical.hideBlockedContent) {
        if (technical.hideBlockedContent && vm.container.pinManager.hasPin()) blockedCustomCategories.toSet() else emptySet()
    }
    val channelsByKey = remember(channels, myTvChannels, channelLayouts, categoryLayouts, customMembershipIds, activeCategoryKey.value, defaultCustomKey, permanentlyHiddenServerCategoryIds, blockedChannelIds, blockedCustomCategoryIds) {
        // A PIN-blocked custom category shows no channels at all, rather than the ones that aren't
        // blocked.
        if (activeCategoryKey.value?.startsWith("custom:") == true && activeCategoryKey.value!!.removePrefix("custom:") in blockedCustomCategoryIds) emptyList()
        else if (activeCategoryKey.value == defaultCustomKey) myTvChannels.filter { c -> channelLayouts.firstOrNull { it.logicalChannelId == c.id }?.hidden != true && c.id !in blockedChannelIds }
        else channelsForCategory(channels, channelLayouts, categoryLayouts, customMembershipIds, activeCategoryKey.value).filter { it.id !in blockedChannelIds && it.originalCategoryId !in permanentlyHiddenServerCategoryIds }
    }
    val hiddenCategoryIds = remember(categoryLayouts) { categoryLayouts.filter { it.hidden }.map { it.categoryId }.toSet() }
    val categoryOptions = remember(categories, customCategories, categoryLayouts, hiddenCategoryIds, permanentlyHiddenServerCategoryIds, blockedCustomCategoryIds) {
        buildList {
            customCategories.firstOrNull { category -> category.id.endsWith(":my-tv") && !category.hidden && category.id !in blockedCustomCategoryIds }
                ?.let { category -> add(PlayerCategoryOption("custom:${category.id}", category.name)) }
            add(PlayerCategoryOption(null, "Todos"))
            customCategories.filter { category -> !category.hidden && !category.id.endsWith(":my-tv") && category.id !in blockedCustomCategoryIds }
                .forEach { category -> add(PlayerCategoryOption("custom:${category.id}", category.name)) }
            // Server categories are sorted by their displayed name: the custom name when a layout
            // defines one, otherwise the server name.
            categories.filter { category -> category.categoryId !in hiddenCategoryIds && category.categoryId !in permanentlyHiddenServerCategoryIds }
                .sortedBy { category -> categoryLayouts.firstOrNull { it.categoryId == category.categoryId }?.customName ?: category.name }
                .forEach { category ->
                    val customName = categoryLayouts.firstOrNull { it.categoryId == category.categoryId }?.customName ?: category.name
                    // Keys are prefixed "server:" or "custom:" so ids from both sources cannot
                    // collide in activeCategoryKey.
                    add(PlayerCategoryOption("server:${category.categoryId}", customName))
                }
        }
    }
    var overlay by remember { mutableStateOf(true) }
    var overlayTick by remember { mutableIntStateOf(0) }
    var miniGuide by remember { mutableStateOf(false) }
    var playerCategories by remember { mutableStateOf(false) }
    var qualityMenu by remember { mutableStateOf(false) }
    var advancedMenu by remember { mutableStateOf(false) }
    var channelMenu by remember { mutableStateOf(false) }
    // Holds 0 or 1 for the two-press OK sequence. It goes back to 0 on timeout, on Back, and on
    // any variant or status change.
    var okStage by remember { mutableIntStateOf(0) }
    var resizeMode by remember { mutableIntStateOf(0) }
    val pendingAction = remember { mutableStateOf<PendingLiveAction?>(null) }
    val pendingBlocks = remember { mutableStateOf<List<String>>(emptyList()) }
    val unlockedBlocks = remember { mutableStateListOf<String>() }
    val pinDialog = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val pinError = remember { mutableStateOf(false) }

    // Programa atual e próximo do canal lógico em reprodução; par vazio quando não há canal ou EPG.
    val epg by produceState<Pair<EpgProgramEntity?, EpgProgramEntity?>>(null to null, playerState.logicalChannelId) {
        val logicalChannelId = playerState.logicalChannelId
        if (logicalChannelId == null) {
            value = null to null
            return@produceState
        }
        // If there is no EPG for the channel, this becomes the empty pair, so the overlay gets
        // nulls instead of stale programs.
        value = vm.container.library.currentAndNext(logicalChannelId) ?: (null to null)
    }

    // The first request goes through the same PIN check as zapping, so a blocked channel opened by
    // route also prompts.
    LaunchedEffect(channelId) { livePlayerScreenRequest(scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, player, PendingLiveAction.Auto(channelId)) }
    // Overlay reaparece a cada troca de variante ou de estado do player.
    LaunchedEffect(playerState.currentVariant?.id, playerState.status) { okStage = 0; overlay = true; overlayTick++ }
    // Após `overlaySeconds` sem nova interação, apaga o overlay e volta o OK ao estado inicial,
    // a menos que algum menu ou o diálogo de PIN esteja aberto.
    LaunchedEffect(overlayTick) { if (overlayTick <= 0) return@LaunchedEffect; delay(technical.overlaySeconds * 1000); if (!miniGuide && !playerCategories && !qualityMenu && !advancedMenu && !channelMenu && !pinDialog.value) { overlay = false; okStage = 0 } }
    // The player is released when this screen leaves composition. It is not released when playback
    // stops.
    DisposableEffect(Unit) { onDispose { player.release() } }
    // While this is true, the root gives up focus and key handling, so the open panel receives the
    // remote's keys.
    val modalOpen = miniGuide || playerCategories || qualityMenu || advancedMenu || channelMenu || pinDialog.value
    // Only active while a menu or the PIN dialog is open. Back then closes everything and shows
    // the overlay again instead of leaving the screen.
    BackHandler(modalOpen) {
        miniGuide = false
        playerCategories = false
        qualityMenu = false
        advancedMenu = false
        channelMenu = false
        pinDialog.value = false
        okStage = 0
        overlay = true
        overlayTick++
    }
    // Ao fechar um painel/diálogo, devolve o foco ao player para o zap por teclas voltar a funcionar.
    LaunchedEffect(modalOpen) { if (!modalOpen) { withFrameNanos { }; playerFocusRequester.requestFocus() } }

    // A raiz só é focável, e só trata as teclas do controle, enquanto nenhum menu está aberto.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black)
        .focusRequester(playerFocusRequester)
        .focusable(enabled = !modalOpen)
        .onPreviewKeyEvent { event ->
            if (modalOpen || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when (event.key) {
                // This is only reached with no menu open, because the key handler returns early
                // while modalOpen is true.
                Key.Back, Key.Escape -> { nav.popBackStack(); true }
                Key.Menu -> { qualityMenu = true; overlay = true; overlayTick++; true }
                Key.Info -> { advancedMenu = true; overlay = true; overlayTick++; true }
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    overlay = true
                    overlayTick++
                    if (okStage == 0) okStage = 1 else { okStage = 0; channelMenu = true }
                    true
                }
                Key.DirectionRight -> { miniGuide = true; true }
                Key.DirectionLeft -> { playerCategories = true; true }
                Key.DirectionUp, Key.DirectionDown, Key.ChannelUp, Key.ChannelDown -> {
                    // An empty list happens when the active custom category is blocked. The key is
                    // still consumed, so focus does not leave the player.
                    if (channelsByKey.isNotEmpty()) {
                        // Before the player reports a logical channel, the route's channelId
                        // stands in for the current one.
                        val currentId = playerState.logicalChannelId ?: channelId
                        val index = channelsByKey.indexOfFirst { it.id == currentId }
                        // Up and ChannelUp move forward in the list (+1), and Down moves backward.
                        val step = if (event.key == Key.DirectionUp || event.key == Key.ChannelUp) 1 else -1
                        // Wraps around the list. With 5 channels, Up at index 4 goes to 0 and Down
                        // at index 0 goes to 4. If the current channel is not in the list, the
                        // index is -1, so Up lands on the first channel and Down on the
                        // second-to-last.
                        val next = channelsByKey[Math.floorMod(index + step, channelsByKey.size)]
                        livePlayerScreenRequest(scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, player, PendingLiveAction.Auto(next.id))
                    }
                    true
                }
                else -> false
            }
        }) {
        // The factory runs once. resizeMode is reapplied in update so changes from the advanced
        // menu reach the existing view.
        AndroidView(factory = { context -> PlayerView(context).also { view -> view.useController = false; view.resizeMode = resizeMode; player.attach(view) } },
            modifier = Modifier.fillMaxSize(),
            update = { view -> view.resizeMode = resizeMode })
        if (overlay) PlayerOverlay(playerState, epg.first, epg.second, technical.showChannelNumber, technical.showQuality)
        if (playerState.status is PlayerStatus.Failed) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Surface(shape = MaterialTheme.shapes.large, color = Color.Black.copy(alpha = .8f)) {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Não foi possível reproduzir este canal")
                    // Retries the channel currently shown by the player, not necessarily the one
                    // the screen was opened with.
                    Button(onClick = { livePlayerScreenRequest(scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, player, PendingLiveAction.Auto(playerState.logicalChannelId ?: channelId)) }) {
                        Text("Tentar novamente")
                    }
                }
            }
        }

        if (miniGuide) MiniGuide(vm, channelsByKey, playerState.logicalChannelId, { id -> miniGuide = false; livePlayerScreenRequest(scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, player, PendingLiveAction.Auto(id)) }, { miniGuide = false; playerCategories = true }, { miniGuide = false })
        // After a category is picked, the mini guide opens with the channel list for that
        // category.
        if (playerCategories) PlayerCategoryDrawer(categoryOptions, activeCategoryKey.value, { key -> activeCategoryKey.value = key; playerCategories = false; miniGuide = true }, { playerCategories = false; miniGuide = true }, { playerCategories = false })
        if (qualityMenu) QualityMenu(playerState.currentVariant?.sourceName, { quality -> qualityMenu = false; livePlayerScreenRequest(scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, player, PendingLiveAction.Auto(playerState.logicalChannelId ?: channelId, quality)) }) { qualityMenu = false; advancedMenu = true }
        if (advancedMenu) AdvancedPlayerMenu(player, resizeMode, { resizeMode = it }) { advancedMenu = false }
        if (channelMenu) ChannelSelectionMenu(vm, playerState.logicalChannelId ?: channelId, playerState.currentVariant?.id, { channelMenu = false; livePlayerScreenRequest(scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, player, PendingLiveAction.Auto(playerState.logicalChannelId ?: channelId)) }, { variantId -> channelMenu = false; livePlayerScreenRequest(scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, player, PendingLiveAction.Variant(playerState.logicalChannelId ?: channelId, variantId)) }, { channelMenu = false })
    }
    if (pinDialog.value) AlertDialog(
        onDismissRequest = { pinDialog.value = false },
        confirmButton = {
            TextButton(onClick = {
                if (vm.container.pinManager.verify(pin.value)) {
                    // The unlocked ids stay in unlockedBlocks, which is passed to every later
                    // request for as long as this screen lives.
                    unlockedBlocks.addAll(pendingBlocks.value)
                    // The PIN text is cleared only on success. On a wrong PIN it stays in the
                    // field and the error flag is set.
                    pendingAction.value = null
                    pinDialog.value = false
                    pinError.value = false
                    pin.value = ""
                } else pinError.value = true
            }) { Text("Confirmar") }
        },
        dismissButton = { TextButton(onClick = { pinDialog.value = false }) { Text("Cancelar") } },
        title = { Text("PIN") },
        text = { OutlinedTextField(value = pin.value, onValueChange = { pin.value = it; pinError.value = false }, isError = pinError.value, singleLine = true) }
    )
}
