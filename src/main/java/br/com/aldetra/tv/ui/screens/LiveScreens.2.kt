package br.com.aldetra.tv.ui.screens

import android.app.Activity
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel
import kotlinx.coroutines.flow.flowOf

/**
 * Selection keys are "custom:<id>" for custom categories, "server:<categoryId>" for server
 * categories and null for "Todas".
 */
@Composable
fun LiveScreen(vm: AppViewModel, nav: NavHostController) {
    val live by vm.live.collectAsStateWithLifecycle()
    val myTvChannels by vm.myTvChannels.collectAsStateWithLifecycle()
    val liveCategories by vm.liveCategories.collectAsStateWithLifecycle()
    val customCategories by vm.customCategories.collectAsStateWithLifecycle()
    val channelCustomizations by vm.channelCustomizations.collectAsStateWithLifecycle()
    val categoryCustomizations by vm.categoryCustomizations.collectAsStateWithLifecycle()
    val activeServer by vm.activeServer.collectAsStateWithLifecycle()
    val technical by vm.technical.collectAsStateWithLifecycle()
    val blockedLiveChannels by vm.blockedLiveChannels.collectAsStateWithLifecycle()
    val blockedLiveCategories by vm.blockedLiveCategories.collectAsStateWithLifecycle()
    val blockedCustomCategories by vm.blockedCustomCategories.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val selected = remember { mutableStateOf<String?>(null) }
    var backPressedAtMs by remember { mutableLongStateOf(0L) }
    var showCategories by remember { mutableStateOf(false) }
    var pendingListFocus by remember { mutableStateOf(false) }
    val selectedChannel = remember { mutableStateOf<String?>(null) }
    var navFocused by remember { mutableStateOf(false) }
    val categoryButtonFocus = remember { FocusRequester() }
    val channelListFocus = remember { FocusRequester() }
    val navFocus = remember { FocusRequester() }
    // Meu TV is recognised only by the ":my-tv" id suffix; the first match is used.
    val myTv = remember(customCategories) {
        customCategories.firstOrNull { it.id.endsWith(":my-tv") }
    }
    // Picks Meu TV as the default once it exists and is visible, and drops it when it becomes
    // hidden; other selections are left alone.
    LaunchedEffect(myTv?.id, myTv?.hidden) {
        if (selected.value == null && myTv?.hidden == false) {
            selected.value = "custom:${myTv.id}"
        }
        if (selected.value == "custom:${myTv?.id}" && myTv?.hidden == true) {
            selected.value = null
        }
    }
    // Uma categoria oculta pode permanecer selecionada. Revalida-a para
    // voltar a Meu TV em vez de exibir conteúdo de uma categoria oculta.
    val hiddenCategoryIds = remember(categoryCustomizations) {
        categoryCustomizations.filter { it.hidden }.map { it.categoryId }.toSet()
    }
    // Fallback is the visible Meu TV, or null ("Todas") when there is none.
    LaunchedEffect(selected.value, hiddenCategoryIds, customCategories) {
        val current = selected.value ?: return@LaunchedEffect
        val hidden = when {
            current.startsWith("server:") -> current.removePrefix("server:") in hiddenCategoryIds
            current.startsWith("custom:") -> customCategories.firstOrNull {
                it.id == current.removePrefix("custom:")
            }?.hidden == true
            else -> false
        }
        if (hidden) {
            val fallback = customCategories.firstOrNull { it.id.endsWith(":my-tv") && !it.hidden }
            selected.value = fallback?.let { "custom:${it.id}" }
        }
    }
    val serverId = activeServer?.id
    val hideBlockedCategoryIds = remember(
        blockedLiveCategories,
        serverId,
        technical.hideBlockedContent
    ) {
        // Blocked keys are stored as "<serverId>:<categoryId>"; only keys of the active server
        // count, with the prefix stripped. Example: server 7 with keys "7:42" and "9:42" gives
        // {"42"}. Nothing is hidden unless the option is on, a server is active and a PIN exists.
        if (!technical.hideBlockedContent || activeServer == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            blockedLiveCategories
                .mapNotNull { key ->
                    if (key.startsWith("${activeServer!!.id}:")) {
                        key.removePrefix("${activeServer!!.id}:")
                    } else {
                        null
                    }
                }
                .toSet()
        }
    }
    // Same gating as the category set, minus the server check; these are custom category ids, not
    // channel ids.
    val hideBlockedChannelIds = remember(blockedCustomCategories, technical.hideBlockedContent) {
        if (technical.hideBlockedContent && vm.container.pinManager.hasPin()) {
            blockedCustomCategories.toSet()
        } else {
            emptySet()
        }
    }
    val hideBlockedStreamIds = remember(blockedLiveChannels, technical.hideBlockedContent) {
        if (technical.hideBlockedContent && vm.container.pinManager.hasPin()) {
            blockedLiveChannels.toSet()
        } else {
            emptySet()
        }
    }
    // compareBy puts null keys first, so categories with no customization sort ahead of customized
    // ones, ordered by their server order; customized ones then follow by their own order.
    val categories = remember(liveCategories, hiddenCategoryIds, categoryCustomizations, hideBlockedCategoryIds) {
        liveCategories
            .filter { category ->
                category.categoryId !in hiddenCategoryIds &&
                category.categoryId !in hideBlockedCategoryIds
            }
            .sortedWith(
                compareBy<RawLiveCategoryEntity>(
                    { categoryCustomizations.firstOrNull { c -> c.categoryId == it.categoryId }?.order },
                    { categoryCustomizations.firstOrNull { c -> c.categoryId == it.categoryId }?.order ?: it.order },
                ),
            )
    }
    // Keyed on the selection so a new membership flow is built only when it changes; non-custom
    // selections get a constant empty list.
    val selectedCustomMembershipFlow = remember(selected.value) {
        if (selected.value?.startsWith("custom:") == true) vm.container.library.customCategoryMembershipIdsFlow(selected.value!!.removePrefix("custom:")) else flowOf(emptyList())
    }
    val selectedCustomMembership = selectedCustomMembershipFlow.collectAsState(initial = emptyList())
    val customizationsById = remember(channelCustomizations) { channelCustomizations.associateBy { it.logicalChannelId } }
    val filtered = remember(
        live,
        myTvChannels,
        selected.value,
        channelCustomizations,
        categoryCustomizations,
        selectedCustomMembership.value,
        myTv?.id,
        hideBlockedStreamIds,
        hideBlockedChannelIds,
        hideBlockedCategoryIds
    ) {
        val current = selected.value
        // A selected custom category that is blocked shows no channels at all, before its
        // membership is consulted.
        if (current?.startsWith("custom:") == true && current.removePrefix("custom:") in hideBlockedChannelIds) {
            // A null selection matches here whenever there is no Meu TV, so "Todas" then shows
            // myTvChannels rather than every channel.
            emptyList()
        } else if (current == myTv?.let { "custom:${it.id}" }) {
            // Também vale quando não há Meu TV e nenhuma categoria está selecionada.
            myTvChannels.filter { channel ->
                val customization = channelCustomizations.firstOrNull { it.logicalChannelId == channel.id }
                customization?.hidden != true && channel.id !in hideBlockedStreamIds
            }
        } else {
            channelsForCategory(live, channelCustomizations, categoryCustomizations, selectedCustomMembership.value, current)
                .filter { it.id !in hideBlockedStreamIds && it.originalCategoryId !in hideBlockedCategoryIds }
        }
    }
    // The user's pick survives only while it is still in the filtered list; otherwise the first
    // row wins, and the result is null when the list is empty.
    val currentSelectedChannel = remember(selectedChannel.value, filtered) {
        selectedChannel.value?.takeIf { current ->
            filtered.any { it.id == current }
        } ?: filtered.firstOrNull()?.id
    }
    LaunchedEffect(showCategories, selected.value) {
        if (!showCategories) return@LaunchedEffect
        // Waits one frame so the panel rows are composed and the requester is attached.
        // requestFocus throws when nothing is attached, hence runCatching.
        withFrameNanos { }
        runCatching { categoryButtonFocus.requestFocus() }
    }
    LaunchedEffect(showCategories, pendingListFocus, currentSelectedChannel) {
        if (showCategories || !pendingListFocus || currentSelectedChannel == null) return@LaunchedEffect
        withFrameNanos { }
        runCatching { channelListFocus.requestFocus() }
        // Cleared only after an attempt, so the request stays pending while the list has no
        // channel.
        pendingListFocus = false
    }
    // Back is handled in stages: close the panel, then move focus to the top nav, then exit only
    // on a second press within 2 seconds.
    BackHandler {
        if (showCategories) {
            showCategories = false
            pendingListFocus = true
            return@BackHandler
        }
        if (!navFocused) {
            navFocused = true
            runCatching { navFocus.requestFocus() }
            return@BackHandler
        }
        val now = SystemClock.elapsedRealtime()
        // Example: a press at 10_000 ms stores the time. A press at 11_500 ms is 1_500 ms later
        // and exits. A press at 12_500 ms only restarts the window.
        if (now - backPressedAtMs <= 2_000L) {
            (context as? Activity)?.finishAffinity()
            return@BackHandler
        }
        backPressedAtMs = now
        Toast.makeText(context, "Pressione voltar novamente para sair do app", Toast.LENGTH_SHORT).show()
    }
    Column(modifier = Modifier.fillMaxSize()) {
        MainNav(nav, "live", navFocus) { navFocused = true }
        // Below 560dp wide, narrower panels, smaller text and a 64/36 split are used instead of
        // 47/53.
        BoxWithConstraints(Modifier.fillMaxSize()) { val compactLayout = maxWidth < 560.dp
            val showList = true
            BackHandler(showCategories) { showCategories = false }
            if (showCategories) {
            Column(
                Modifier
                    .width(if (compactLayout) 300.dp else 370.dp)
                    .fillMaxHeight()
                    .background(Color(0xE6050509))
                    .border(1.dp, WhiteLine)
                    .focusGroup()
                    .focusTrap()
                    .padding(if (compactLayout) 16.dp else 28.dp),
                verticalArrangement = Arrangement.spacedBy(if (compactLayout) 12.dp else 20.dp),
            ) {
                Text("Playlists", color = CyanNeon, fontSize = if (compactLayout) 15.sp else 19.sp, fontWeight = FontWeight.Black)
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    val playlistScroll = rememberScrollState()
                    Column(
                        Modifier
                            .heightIn(min = maxHeight)
                            .verticalScroll(playlistScroll),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Missing customization displays order 0.
                        val meuTvOrder = categoryCustomizations.firstOrNull {
                            it.categoryId == "custom:${myTv?.id}"
                        }?.order ?: 0
                        if (myTv != null) LiveCategoryRow(
                            "# Meu TV",
                            selected.value,
                            "custom:${myTv?.id}",
                            categoryButtonFocus,
                            orderValue = meuTvOrder,
                            compact = compactLayout,
                        ) {
                            selected.value =
                                "custom:${myTv?.id}"
                            showCategories = false
                            pendingListFocus = true
                        }
                        // Meu TV is excluded here because it is already rendered at the top.
                        val regularCategories = customCategories.filterNot { it.id.endsWith(":my-tv") }
                        if (regularCategories.isNotEmpty()) {
                            Text(
                                "Regras",
                                color = TextDim,
                                fontSize = if (compactLayout) 11.sp else 13.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(start = 12.dp, top = 8.dp),
                            )
                        }
                        regularCategories.forEach { custom ->
                            val blockedCustom = custom.id in hideBlockedChannelIds
                            val customOrder = categoryCustomizations.firstOrNull {
                                it.categoryId == "custom:${custom.id}"
                            }?.order ?: 0
                            LiveCategoryRow(
                                if (blockedCustom) "+18 ${custom.name}" else custom.name,
                                selected.value,
                                "custom:${custom.id}",
                                categoryButtonFocus,
                                contentColor = if (blockedCustom) GreenNeon else null,
                                orderValue = customOrder,
                                compact = compactLayout,
                            ) {
                                selected.value =
                                    "custom:${custom.id}"
                                showCategories = false
                                pendingListFocus = true
                            }
                        }
                        horizontalDivider()
                        val allOrder = categoryCustomizations.firstOrNull {
                            it.categoryId == "custom:all"
                        }?.order ?: 0
                        LiveCategoryRow(
                            "Todas",
                            selected.value,
                            null,
                            categoryButtonFocus,
                            orderValue = allOrder,
                            compact = compactLayout,
                        ) {
                            selected.value =
                                null
                            showCategories = false
                            pendingListFocus = true
                        }
                        categories.forEach { category ->
                            LiveCategoryRow(
                                category.categoryName,
                                selected.value,
                                "server:${category.categoryId}",
                                categoryButtonFocus,
                                orderValue = category.order,
                                compact = compactLayout,
                            ) {
                                selected.value =
                                    "server:${category.categoryId}"
                                showCategories = false
                                pendingListFocus = true
                            }
                        }
                    }
                    VerticalPlaylistScrollbar(
                        scrollState = playlistScroll,
                        modifier = Modifier.align(Alignment.CenterEnd),
                    )
                }
            }
            }
            Row(Modifier.fillMaxSize()) {
            if (showList) LazyColumn(
                Modifier
                    .weight(if (compactLayout) 0.64f else 0.47f)
                    .fillMaxHeight()
                    .focusGroup()
                    .padding(
                        horizontal = if (compactLayout) 8.dp else 36.dp,
                        vertical = if (compactLayout) 6.dp else 16.dp,
                    ),
                verticalArrangement = Arrangement.spacedBy(if (compactLayout) 5.dp else 18.dp),
            ) {
                if (filtered.isEmpty()) {
                    item {
                        Text(
                            "Nenhum canal encontrado.",
                            color = TextDim,
                            modifier = Modifier.padding(22.dp),
                        )
                    }
                }
                // Rows are keyed by channel id, so ids must be unique within the filtered list.
                items(filtered, key = { it.id }) { channel ->
                    val customization = customizationsById[channel.id]
                    // A custom name that is blank after trimming falls back to the channel's own
                    // name.
                    val displayName = customization?.customName?.trim().orEmpty().ifBlank { channel.displayName }
                    val previewSource =
                        currentSelectedChannel == channel.id
                    ChannelRow(
                        channel = channel,
                        selected = currentSelectedChannel == channel.id,
                        onSelect = {
                            selectedChannel.value = channel.id
                            navFocused = false
                        },
                        onOpen = { play(nav, "live", channel.primaryStreamId, source = previewSource) },
                        focusRequester = channelListFocus.takeIf { currentSelectedChannel == channel.id },
                        customization = customization,
                        isMyTv = channel.originalCategoryId == "#MY",
                        effectiveName = displayName,
                        blurThumbnail = displayName.looksAdult() || customization?.blocked == true,
                        compact = compactLayout,
                    )
                }
            }
            if (showList) {
                VerticalDivider(color = WhiteLine)
                Box(Modifier.weight(if (compactLayout) 0.36f else 0.53f).fillMaxHeight().background(SurfaceDeep)) {
                    Box(Modifier.padding(if (compactLayout) 8.dp else 20.dp)) {
                        // True only when no channel is selected, which means the filtered list is
                        // empty.
                        val pinProtected = currentSelectedChannel == null
                        PlayerSurface(
                            primarySelected = currentSelectedChannel,
                            fallbackSelected = nav.currentBackStackEntry?.arguments?.getString("channel"),
                            mode = "live",
                            vm = vm,
                            modifier = Modifier.fillMaxSize(),
                        )
                        if (pinProtected) ParentalCover(vm) { onPlayerShortcut(vm, nav, it) }
                    }
                }
            }
            }
        }
    }
}
