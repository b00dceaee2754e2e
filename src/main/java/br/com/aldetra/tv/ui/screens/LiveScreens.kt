/*
 * Builds the live TV part of the app for a remote-driven screen: a browse screen that lists the
 * channels of a chosen category beside a preview, a full-screen player with an overlay and menus,
 * and a programme guide for the My TV category. Each screen collects the view model's flows and
 * removes hidden channels and categories. When hiding is on and a PIN exists, it also removes
 * blocked ones, and channelsForCategory does the per-category filter and sort. Play requests from
 * the player go through requestLivePlay, which compares the channel's block keys with those
 * already unlocked, then either plays through the shared SmartPlayerController or holds the
 * request until the PIN dialog verifies. The rest are item-content classes, click actions and
 * small state helpers used by these lists and menus.
 */
package br.com.aldetra.tv.ui.screens

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.player.PlayerStatus
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.player.SmartPlayerState
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.FocusLongButton
import br.com.aldetra.tv.ui.components.KeepScreenOnDuringPlayback
import br.com.aldetra.tv.ui.components.Panel
import br.com.aldetra.tv.ui.components.TvButton
import br.com.aldetra.tv.ui.components.TvCard
import br.com.aldetra.tv.ui.components.TvListItem
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import br.com.aldetra.tv.repository.AdultContentPolicy
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.ui.graphics.vector.ImageVector
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.zIndex

// Builds the ordered list of channels shown for a given category key, applying
// the user's hidden flags, custom numbering and custom membership.
fun channelsForCategory(
    channels: List<CanonicalChannelEntity>,
    customizations: List<ChannelCustomizationEntity>,
    categoryCustomizations: List<CategoryCustomizationEntity>,
    customMembership: List<String>,
    categoryKey: String?
): List<CanonicalChannelEntity> {
    // Works in two passes. The first drops every channel hidden by its own customization or
    // sitting in a hidden source category, whatever the key. The second narrows by key: null or an
    // unknown prefix keeps everything, "server:X" keeps channels whose originalCategoryId is X,
    // and "custom:..." keeps only ids in customMembership. byId is built with associateBy, so if
    // two customizations name the same channel the last one wins.
    val byId = customizations.associateBy { it.logicalChannelId }
    val hiddenIds = customizations.filter { it.hidden }.map { it.logicalChannelId }.toSet()
    val hiddenCategoryIds = categoryCustomizations.filter { it.hidden }.map { it.rawCategoryId }.toSet()
    val membership = customMembership.toSet()
    // Position of each id in customMembership, used as the sort key for custom categories.
    // associate keeps the last index of a repeated id: ["a","b","a"] maps a to 2 and b to 1, so b
    // sorts before a.
    val membershipOrder = customMembership.withIndex().associate { it.value to it.index }
    val filtered = channels.filter { it.id !in hiddenIds && it.originalCategoryId !in hiddenCategoryIds }
        .filter { channel ->
            when {
                categoryKey == null -> true
                // The raw server category id follows the prefix: "server:42" keeps channels whose
                // originalCategoryId is "42".
                categoryKey.startsWith("server:") -> channel.originalCategoryId == categoryKey.removePrefix("server:")
                // Only membership decides a custom key, and the id after the prefix is not read
                // here. The caller must therefore pass the membership list that belongs to this
                // same key.
                categoryKey.startsWith("custom:") -> channel.id in membership
                else -> true
            }
        }
    // A custom category keeps its membership order. Any id without a position would go last at
    // Int.MAX_VALUE, and ties are broken by display name.
    return if (categoryKey?.startsWith("custom:") == true) {
        filtered.sortedWith(compareBy<CanonicalChannelEntity> { membershipOrder[it.id] ?: Int.MAX_VALUE }.thenBy { it.displayName })
    } else {
        // Other keys sort by the user's custom number, then the channel's own number, then last.
        // Example: A with custom number 5, B with channel number 3 and C with neither come out B,
        // A, C. Equal numbers fall back to alphabetical displayName.
        filtered.sortedWith(compareBy<CanonicalChannelEntity> { byId[it.id]?.customNumber ?: it.channelNumber ?: Int.MAX_VALUE }.thenBy { it.displayName })
    }
}

/**
 * Browse screen for live channels: the main nav bar on top, then the channel list beside a preview
 * player, with a "Playlists" panel drawn over them from the left. The chosen category is held in
 * selected as a key ("custom:<id>", "server:<id>" or null for "Todas"), and the last focused
 * channel in selectedChannel. Together they drive the filtered list and the preview. Focus moves
 * between the nav bar, the panel and the list through three FocusRequesters, and each of these is
 * attached to at most one row at a time.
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
    // Category key shown in the list. The effects below may set it to My TV on first load, or
    // clear it when its category becomes hidden.
    val selected = remember { mutableStateOf<String?>(null) }
    // Time of the last back press that showed the exit toast, compared with
    // SystemClock.elapsedRealtime, which counts from boot and is not moved by clock changes.
    var backPressedAtMs by remember { mutableLongStateOf(0L) }
    var showCategories by remember { mutableStateOf(false) }
    // Set whenever the panel closes through a row or back. A later effect moves focus to the
    // selected channel row and then clears it.
    var pendingListFocus by remember { mutableStateOf(false) }
    // Last channel focused in the list. It may name a channel that is no longer in filtered, in
    // which case currentSelectedChannel replaces it with the first row.
    val selectedChannel = remember { mutableStateOf<String?>(null) }
    // True after back has sent focus to the nav bar, or after the callback given to MainNav ran.
    // It becomes false again when a channel row takes focus, and only while it is true can back
    // presses exit the app.
    var navFocused by remember { mutableStateOf(false) }
    val categoryButtonFocus = remember { FocusRequester() }
    val channelListFocus = remember { FocusRequester() }
    val navFocus = remember { FocusRequester() }
    // The My TV category is recognised by an id ending in ":my-tv". The first match wins, and null
    // means there is none.
    val myTv = remember(customCategories) {
        customCategories.firstOrNull { it.id.endsWith(":my-tv") }
    }
    // Keyed on My TV's id and hidden flag. It picks My TV when nothing is selected yet and My TV
    // is visible, and it clears the selection when My TV becomes hidden while it is the selected
    // key.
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
        categoryCustomizations.filter { it.hidden }.map { it.rawCategoryId }.toSet()
    }
    // Runs again on each change of the key, the hidden ids or the custom categories. A null
    // selection is left alone, and the fallback is itself null when My TV is missing or hidden
    // too.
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
    // Blocked category keys are stored as "<serverId>:<categoryId>". Only those of the active
    // server are kept, with the prefix stripped: with server "s1", "s1:42" gives "42" and "s2:7"
    // is dropped.
    val hideBlockedCategoryIds = remember(
        blockedLiveCategories,
        serverId,
        technical.hideBlockedContent
    ) {
        // The set stays empty unless hiding is on, a server is active and a PIN exists. hasPin()
        // is read only when one of the remember keys changes, not on every composition.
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
    // Same gating as the category set, minus the server check.
    val hideBlockedCustomCategoryIds = remember(blockedCustomCategories, technical.hideBlockedContent) {
        if (technical.hideBlockedContent && vm.container.pinManager.hasPin()) {
            blockedCustomCategories.toSet()
        } else {
            emptySet()
        }
    }
    // Blocked channel ids are used as they are, with the same hiding-and-PIN gate as the other two
    // sets.
    val hideBlockedLiveChannelIds = remember(blockedLiveChannels, technical.hideBlockedContent) {
        if (technical.hideBlockedContent && vm.container.pinManager.hasPin()) {
            blockedLiveChannels.toSet()
        } else {
            emptySet()
        }
    }
    // Server categories that are neither hidden nor hidden-blocked. compareBy puts a null key
    // first, so categories without a customization sortOrder come before the customized ones and
    // are ordered among themselves by their server order. Customized ones follow, ordered by their
    // sortOrder.
    val categories = remember(liveCategories, hiddenCategoryIds, categoryCustomizations, hideBlockedCategoryIds) {
        liveCategories
            .filter { category ->
                category.categoryId !in hiddenCategoryIds &&
                category.categoryId !in hideBlockedCategoryIds
            }
            .sortedWith(
                compareBy<RawLiveCategoryEntity>(
                    { categoryCustomizations.firstOrNull { c -> c.rawCategoryId == it.categoryId }?.sortOrder },
                    { categoryCustomizations.firstOrNull { c -> c.rawCategoryId == it.categoryId }?.sortOrder ?: it.order },
                ),
            )
    }
    // A new membership flow is built only when the selected key changes. A non-custom key gets a
    // flow of one empty list.
    val selectedCustomMembershipFlow = remember(selected.value) {
        if (selected.value?.startsWith("custom:") == true) vm.container.library.customCategoryMembershipIdsFlow(selected.value!!.removePrefix("custom:")) else flowOf(emptyList())
    }
    // Until the flow emits, this yields an empty list, so a newly chosen custom category can
    // briefly show no channels.
    val selectedCustomMembership = selectedCustomMembershipFlow.collectAsState(initial = emptyList())
    val customizationsById = remember(channelCustomizations) { channelCustomizations.associateBy { it.logicalChannelId } }
    // Three cases, in order. A custom key whose category is blocked-and-hidden gives an empty
    // list. The My TV key uses myTvChannels without the channels that are hidden by customization
    // or blocked. Any other key goes through channelsForCategory, and then blocked channels and
    // blocked server categories are removed.
    val filtered = remember(
        live,
        myTvChannels,
        selected.value,
        channelCustomizations,
        categoryCustomizations,
        selectedCustomMembership.value,
        myTv?.id,
        hideBlockedLiveChannelIds,
        hideBlockedCustomCategoryIds,
        hideBlockedCategoryIds
    ) {
        val current = selected.value
        if (current?.startsWith("custom:") == true && current.removePrefix("custom:") in hideBlockedCustomCategoryIds) {
            emptyList()
        } else if (current == myTv?.let { "custom:${it.id}" }) {
            // Também vale quando não há Meu TV e nenhuma categoria está selecionada.
            myTvChannels.filter { channel ->
                val customization = channelCustomizations.firstOrNull { it.logicalChannelId == channel.id }
                customization?.hidden != true && channel.id !in hideBlockedLiveChannelIds
            }
        } else {
            channelsForCategory(live, channelCustomizations, categoryCustomizations, selectedCustomMembership.value, current)
                .filter { it.id !in hideBlockedLiveChannelIds && it.originalCategoryId !in hideBlockedCategoryIds }
        }
    }
    // Keeps the focused channel while it is still in the list, otherwise falls back to the first
    // row, and is null only for an empty list. Example: after a category switch, a channel that is
    // missing from the new list gives way to the new first channel, which the preview then plays.
    val currentSelectedChannel = remember(selectedChannel.value, filtered) {
        selectedChannel.value?.takeIf { current ->
            filtered.any { it.id == current }
        } ?: filtered.firstOrNull()?.id
    }
    // When the panel opens, or the selection changes while it is open, waits one frame so the
    // panel's rows exist, then focuses the selected row. runCatching covers the case where no row
    // holds categoryButtonFocus, such as a selected key that has no row in the panel.
    LaunchedEffect(showCategories, selected.value) {
        if (!showCategories) return@LaunchedEffect
        withFrameNanos { }
        runCatching { categoryButtonFocus.requestFocus() }
    }
    // Runs only when the panel is closed and list focus is pending. Waiting for a non-null
    // currentSelectedChannel means an empty list keeps the flag set until channels arrive. Once
    // the request is tried, the flag is cleared even if the request failed.
    LaunchedEffect(showCategories, pendingListFocus, currentSelectedChannel) {
        if (showCategories || !pendingListFocus || currentSelectedChannel == null) return@LaunchedEffect
        withFrameNanos { }
        runCatching { channelListFocus.requestFocus() }
        pendingListFocus = false
    }
    // Back works in stages. The first press closes the panel and asks for list focus. The next
    // sends focus to the nav bar. Only while the nav bar holds focus can a second press within two
    // seconds finish every activity of the task through finishAffinity.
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
        // Example: presses at 10.0 s and 11.5 s exit. Presses at 10.0 s and 12.5 s only show the
        // toast again, and the window restarts from 12.5 s.
        val now = SystemClock.elapsedRealtime()
        if (now - backPressedAtMs <= 2_000L) {
            (context as? Activity)?.finishAffinity()
            return@BackHandler
        }
        backPressedAtMs = now
        Toast.makeText(context, "Pressione voltar novamente para sair do app", Toast.LENGTH_SHORT).show()
    }
    Column(modifier = Modifier.fillMaxSize()) {
        MainNav(nav, "live", navFocus) { navFocused = true }
        // Below 560 dp of width the layout goes compact: a narrower panel, smaller text and
        // spacing, and list/preview weights of 0.64/0.36 instead of 0.47/0.53.
        BoxWithConstraints(Modifier.fillMaxSize()) { val compactLayout = maxWidth < 560.dp
            val showList = true
            // Registered inside the layout while the panel is open. It closes the panel without
            // setting pendingListFocus.
            BackHandler(showCategories) { showCategories = false }
            if (showCategories) {
            // The panel is composed before the Row holding the list and preview. zIndex(1f) draws
            // it above them while it is open.
            Column(
                Modifier
                    .width(if (compactLayout) 300.dp else 370.dp)
                    .fillMaxHeight()
                    .background(Color(0xE6050509))
                    .border(1.dp, WhiteLine)
                    .zIndex(1f)
                    .focusGroup()
                    .focusTrap()
                    .padding(if (compactLayout) 16.dp else 28.dp),
                verticalArrangement = Arrangement.spacedBy(if (compactLayout) 12.dp else 20.dp),
            ) {
                Text("Playlists", color = CyanNeon, fontSize = if (compactLayout) 15.sp else 19.sp, fontWeight = FontWeight.Black)
                // Gives the scrolling column a minimum height equal to the space left under the
                // title, and hosts the scrollbar at its right edge.
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    val playlistScroll = rememberScrollState()
                    Column(
                        Modifier
                            .heightIn(min = maxHeight)
                            .verticalScroll(playlistScroll),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The number shown on each row comes from a customization whose
                        // rawCategoryId is the row's "custom:<id>" key, or 0 when there is none.
                        // It is only displayed; the rows keep the order written here.
                        val meuTvOrder = categoryCustomizations.firstOrNull {
                            it.rawCategoryId == "custom:${myTv?.id}"
                        }?.sortOrder ?: 0
                        // Panel order: My TV, the other custom categories under "Regras", a
                        // divider, "Todas", then the server categories. Every row's click stores
                        // its key, closes the panel and asks for list focus.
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
                        // Every custom category except My TV, including hidden ones, since this
                        // loop does not check the hidden flag.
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
                        // Custom categories in the blocked-and-hidden set stay listed, with a
                        // "+18" prefix and green text. Choosing one shows an empty list, because
                        // filtered returns nothing for them.
                        regularCategories.forEach { custom ->
                            val blockedCustom = custom.id in hideBlockedCustomCategoryIds
                            val customOrder = categoryCustomizations.firstOrNull {
                                it.rawCategoryId == "custom:${custom.id}"
                            }?.sortOrder ?: 0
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
                        HorizontalDivider(color = WhiteLine)
                        // "Todas" reads its displayed order from a customization keyed
                        // "custom:all".
                        val allOrder = categoryCustomizations.firstOrNull {
                            it.rawCategoryId == "custom:all"
                        }?.sortOrder ?: 0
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
                        // Server rows show the server's own order number, not a customized sort
                        // order.
                        categories.forEach { category ->
                            LiveCategoryRow(
                                category.name,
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
                    // Drawn over the right edge of the scroll area and driven by the same
                    // ScrollState as the column.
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
                    // Left at the list's edge opens the "Playlists" panel.
                    .onKeyEvent { if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionLeft) { showCategories = true; true } else false }
                    .padding(
                        horizontal = if (compactLayout) 8.dp else 36.dp,
                        vertical = if (compactLayout) 6.dp else 16.dp,
                    ),
                verticalArrangement = Arrangement.spacedBy(if (compactLayout) 5.dp else 18.dp),
            ) {
                // An empty list still offers a button that opens the panel, so the category list
                // can be reached from the list column.
                if (filtered.isEmpty()) {
                    item {
                        Text(
                            "Nenhum canal encontrado.",
                            color = TextDim,
                            modifier = Modifier.padding(22.dp),
                        )
                    }
                    item { FocusButton("Categorias", { showCategories = true }) }
                }
                // Rows are keyed by channel id, so a row keeps its state when the list is filtered
                // again. channelListFocus is attached only to the row of currentSelectedChannel,
                // which is where pending list focus lands.
                items(filtered, key = { it.id }) { channel ->
                    val customization = customizationsById[channel.id]
                    // A custom name counts only if it is not blank after trimming: a name of "  "
                    // falls back to the channel's displayName.
                    val displayName = customization?.customName?.trim().orEmpty().ifBlank { channel.displayName }
                    ChannelRow(
                        channel = channel,
                        selected = currentSelectedChannel == channel.id,
                        onSelect = {
                            selectedChannel.value = channel.id
                            navFocused = false
                        },
                        onOpen = OpenPlayerAction(nav, channel, selected),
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
                        val noChannelSelected = currentSelectedChannel == null
                        // fallbackSelected reads a "channel" argument from the current back stack
                        // entry. It matters only while the list offers no channel to select.
                        PlayerSurface(
                            primarySelected = currentSelectedChannel,
                            fallbackSelected = nav.currentBackStackEntry?.arguments?.getString("channel"),
                            mode = "live",
                            vm = vm,
                            modifier = Modifier.fillMaxSize(),
                        )
                        // With no channel in the list, a cover with a shortcut to the guide route
                        // sits over the preview area.
                        if (noChannelSelected) ParentalCover(vm) { onPlayerShortcut(vm, nav, it) }
                    }
                }
            }
            }
        }
    }
}

// The live screen's own colour names, on the app's palette.
private val WhiteLine = AppColors.divider
private val CyanNeon = AppColors.accentBlue
private val TextDim = AppColors.textSecondary
private val GreenNeon = AppColors.hotGreen
private val SurfaceDeep = AppColors.backgroundElevated

// Keeps D-pad focus inside the panel: a move that would leave it is cancelled.
private fun Modifier.focusTrap(): Modifier = focusProperties { onExit = { cancelFocusChange() } }.focusGroup()

// A row of the "Playlists" panel with its order; only the selected row carries the panel's focus requester.
@Composable
private fun LiveCategoryRow(label: String, selectedKey: String?, key: String?, focusRequester: FocusRequester, contentColor: Color? = null, orderValue: Int, compact: Boolean, onClick: () -> Unit) {
    // Selection compares keys directly, so "Todas", whose key is null, is selected while the
    // screen's key is null. Only that row receives the requester.
    FocusButton(label, onClick, Modifier.fillMaxWidth(), selected = selectedKey == key, compact = compact, focusRequester = focusRequester.takeIf { selectedKey == key }, alignStart = true, detail = "Ordem $orderValue")
}

// A thin bar beside the panel showing how far it is scrolled; nothing while everything fits.
@Composable
private fun VerticalPlaylistScrollbar(scrollState: ScrollState, modifier: Modifier) {
    // Nothing is drawn while the content fits, when maxValue is 0, or before the first layout,
    // while ScrollState still reports Int.MAX_VALUE as its maximum.
    if (scrollState.maxValue <= 0 || scrollState.maxValue == Int.MAX_VALUE) return
    BoxWithConstraints(modifier.fillMaxHeight().width(4.dp).background(WhiteLine)) {
        // The thumb is a quarter of the track. Example: a 400 dp track gives a 100 dp thumb, and
        // at scroll 50 of 200 it sits (400 − 100) × 0.25 = 75 dp down.
        val thumb = maxHeight / 4
        Box(Modifier.offset(y = (maxHeight - thumb) * (scrollState.value.toFloat() / scrollState.maxValue)).height(thumb).fillMaxWidth().background(CyanNeon))
    }
}

// A row of the live list: the channel under its effective name and number; focus selects it for the preview, OK opens it.
@Composable
private fun ChannelRow(channel: CanonicalChannelEntity, selected: Boolean, onSelect: () -> Unit, onOpen: () -> Unit, focusRequester: FocusRequester?, customization: ChannelCustomizationEntity?, isMyTv: Boolean, effectiveName: String, blurThumbnail: Boolean, compact: Boolean) {
    // The number line uses the custom number when set, else the channel's own. With neither, there
    // is no "Canal" line. The ▶ status marks the row whose channel the preview plays.
    TvListItem(
        title = cleanChannelName(effectiveName),
        // An adult or blocked channel shows no thumbnail.
        logoUrl = if (blurThumbnail) "" else customization?.customLogoUrl ?: channel.logoUrl,
        modifier = Modifier.fillMaxWidth(),
        height = if (compact) 56.dp else 72.dp,
        metaLeft = (customization?.customNumber ?: channel.channelNumber)?.let { "Canal $it" },
        status = if (selected) "▶" else null,
        focusRequester = focusRequester,
        onFocused = onSelect,
        onClick = onOpen,
    )
}

/**
 * Applies the adult category-name test to a channel name, so a channel whose own name matches has
 * its thumbnail hidden.
 */
private fun String.looksAdult(): Boolean = AdultContentPolicy.isAdultCategoryName(this)

// Preview of the selected channel: it plays through the shared controller, unless a PIN block stands in the way.
@Composable
private fun PlayerSurface(primarySelected: String?, fallbackSelected: String?, mode: String, vm: AppViewModel, modifier: Modifier) {
    // Draws nothing when neither the list selection nor the route argument gives a channel id.
    val channelId = primarySelected ?: fallbackSelected ?: return
    val player = vm.container.player
    // blocked is null while the lookup runs. It then becomes true only when a PIN exists and the
    // channel has block keys, looked up with no category key.
    val blocked by produceState<Boolean?>(null, channelId) {
        value = vm.container.pinManager.hasPin() && vm.container.library.liveBlockKeys(vm.container.library.activeProfileId(), channelId, null).isNotEmpty()
    }
    // Playback starts only once blocked is false, so a pending lookup or a blocked channel never
    // plays. The effect runs again for each new channel, switching the preview as focus moves down
    // the list. It passes false as the last argument, where full-player requests pass true.
    LaunchedEffect(channelId, blocked) { if (blocked == false) player.playLive(channelId, null, false) }
    // Stops the preview when the screen goes, but not a channel the player screen has taken over.
    DisposableEffect(Unit) { onDispose { if (player.parentalAuthorizedLiveId == null) player.release() } }
    // While blocked is null or false the player view is shown; only true swaps it for the blocked
    // title.
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        if (blocked == true) blockedContentTitle()
        else AndroidView(factory = { context -> PlayerView(context).also { view -> view.useController = false; player.attach(view) } }, modifier = Modifier.fillMaxSize())
    }
}

// Cover of the preview when the list has nothing to show; its shortcut opens the guide.
@Composable
private fun ParentalCover(vm: AppViewModel, onShortcut: (String) -> Unit) {
    // Centers the blocked title above a guide button; the button's route name goes to onShortcut.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        blockedContentTitle()
        FocusButton("Guia", { onShortcut("guide") })
    }
}

/**
 * Navigates straight to the given route; the view model argument is not read.
 */
private fun onPlayerShortcut(vm: AppViewModel, nav: NavHostController, route: String) = nav.navigate(route)

// Category column of the live screen: the "my TV" category, the "all" entry,
// the visible custom categories and the server categories.
@Composable
private fun CategoryFocusPanel(
    myTvCategory: CustomCategoryEntity?,
    hiddenCategoryIds: Set<String>,
    controller: NavHostController,
    customCategories: State<List<CustomCategoryEntity>>,
    serverCategories: List<RawLiveCategoryEntity>,
    countsByCategory: State<Map<String, Int>>,
    requester: FocusRequester,
    selectedCategoryId: MutableState<String?>,
    selectedCategoryLabel: MutableState<String?>,
    showCategories: MutableState<Boolean>,
    showChannels: MutableState<Boolean>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(10.dp),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        item(content = liveCategoriesHeader)
        // My TV appears only when it is visible and not in the hidden set. It uses the same
        // "custom:<id>" key as the custom rows below, which leave it out so that key is not
        // repeated.
        myTvCategory
            ?.takeIf { !it.hidden && it.id !in hiddenCategoryIds }
            ?.let { category ->
                item(key = "custom:${category.id}") {
                    val categoryId = "custom:${category.id}"
                    val selected = selectedCategoryId.value == categoryId
                    FocusLongButton(
                        text = category.name,
                        onClick = { selectCategory(selectedCategoryId, selectedCategoryLabel, showCategories, showChannels, categoryId) },
                        onLongClick = { controller.navigate(Routes.categoryEditor("custom", category.id)) },
                        modifier = Modifier.fillMaxWidth(),
                        selected = selected,
                        focusRequester = if (selected) requester else null,
                        onRight = { closeCategoriesToList(showCategories, showChannels) },
                        isSectionHeader = true
                    )
                }
            }
        item(key = "all") {
            val selected = selectedCategoryId.value == null
            FocusButton(
                text = "Todos",
                onClick = { selectCategory(selectedCategoryId, selectedCategoryLabel, showCategories, showChannels, null) },
                modifier = Modifier.fillMaxWidth(),
                selected = selected,
                focusRequester = if (selected) requester else null,
                onRight = { closeCategoriesToList(showCategories, showChannels) },
                isSectionHeader = true
            )
        }
        // The "my TV" category is shown on its own above, so it is left out here.
        val categories = customCategories.value.filter {
            !it.hidden && !it.id.endsWith(":my-tv") && it.id !in hiddenCategoryIds
        }
        items(categories, key = { "custom:${it.id}" }, itemContent = { category ->
            val categoryId = "custom:${category.id}"
            val selected = selectedCategoryId.value == categoryId
            FocusLongButton(
                text = category.name,
                onClick = { selectCategory(selectedCategoryId, selectedCategoryLabel, showCategories, showChannels, categoryId) },
                onLongClick = { controller.navigate(Routes.categoryEditor("custom", category.id)) },
                modifier = Modifier.fillMaxWidth(),
                selected = selected,
                focusRequester = if (selected) requester else null,
                onRight = { closeCategoriesToList(showCategories, showChannels) },
                isSectionHeader = true
            )
        })

        // Server rows add the category's channel count from countsByCategory, or 0 when it has
        // none, shown after two spaces.
        items(serverCategories, key = { "server:${it.categoryId}" }, itemContent = { category ->
            val categoryId = "server:${category.categoryId}"
            val categoryCount = countsByCategory.value[category.categoryId] ?: 0
            val selected = selectedCategoryId.value == categoryId
            FocusLongButton(
                text = "${category.name}  $categoryCount",
                onClick = { selectCategory(selectedCategoryId, selectedCategoryLabel, showCategories, showChannels, categoryId) },
                onLongClick = { controller.navigate(Routes.categoryEditor("server", category.categoryId)) },
                modifier = Modifier.fillMaxWidth(),
                selected = selected,
                focusRequester = if (selected) requester else null,
                onRight = { closeCategoriesToList(showCategories, showChannels) },
                isSectionHeader = true
            )
        })
    }
}

private fun openChannelsPanel(showChannels: MutableState<Boolean>) { showChannels.value = true }

// A row of the older channel column: focus marks the list as focused, Left goes back to the categories, OK plays.
@Composable
private fun LiveChannelRow(channel: CanonicalChannelEntity, channelInfo: Map<String, *>, app: AppViewModel, highlightedChannelId: String?, requester: FocusRequester, controller: NavHostController, previewActive: MutableState<Boolean>, showChannels: MutableState<Boolean>, channelListFocused: MutableState<Boolean>, showCategories: MutableState<Boolean>, playerFullScreen: MutableState<Boolean>) {
    // Focus marks both the list as focused and the preview as active. Only the highlighted
    // channel's row receives the requester, and a long press opens the channel editor.
    LiveChannelListRow(app, channel, channel.displayName, channel.logoUrl, channel.channelNumber, requester.takeIf { channel.id == highlightedChannelId },
        onFocused = { channelListFocused.value = true; previewActive.value = true }, onLeft = { showCategories.value = true },
        onClick = { controller.navigate(Routes.player(channel.id)) }, onLongClick = OpenChannelEditorAction(controller, channel))
}

private fun LazyListScope.channelItems(
    channels: List<CanonicalChannelEntity>,
    channelInfo: Map<String, *>,
    app: AppViewModel,
    highlightedChannelId: String?,
    requester: FocusRequester,
    controller: NavHostController,
    previewActive: MutableState<Boolean>,
    showChannels: MutableState<Boolean>,
    channelListFocused: MutableState<Boolean>,
    showCategories: MutableState<Boolean>,
    playerFullScreen: MutableState<Boolean>,
) {
    // One row per channel, keyed by id, all sharing the same callbacks and states.
    items(
        items = channels,
        key = { channel -> channel.id },
        itemContent = { channel ->
            LiveChannelRow(
                channel,
                channelInfo,
                app,
                highlightedChannelId,
                requester,
                controller,
                previewActive,
                showChannels,
                channelListFocused,
                showCategories,
                playerFullScreen
            )
        }
    )
}

// Draws one row of the live channel list, showing the programme currently airing on the channel.
@Composable
fun LiveChannelListRow(
    vm: AppViewModel,
    channel: CanonicalChannelEntity,
    title: String,
    logoUrl: String?,
    channelNumber: Int?,
    focusRequester: FocusRequester? = null,
    onFocused: (() -> Unit)? = null,
    onLeft: (() -> Unit)? = null,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // Current and next programme, loaded again whenever the channel changes.
    val epg by produceState<Pair<EpgProgramEntity?, EpgProgramEntity?>>(initialValue = null to null, key1 = channel.id) {
        value = vm.container.library.currentAndNext(channel.id)
    }
    // Until the load finishes, or when nothing is airing, the subtitle reports that there is no
    // programme.
    val subtitle = epg.first?.title?.let { "Agora: $it" } ?: "Sem programação no momento"
    TvListItem(
        title = title,
        subtitle = subtitle,
        logoUrl = logoUrl,
        modifier = Modifier.fillMaxWidth(),
        height = 92.dp,
        metaLeft = channelNumber?.let { "Canal $it" },
        focusRequester = focusRequester,
        onFocused = onFocused,
        onLeft = onLeft,
        onClick = onClick,
        onLongClick = onLongClick
    )
}

/**
 * Full-screen player for one live channel. It zaps within categoryChannels, the list built like
 * the browse screen's for the key in activeCategoryKey. That key starts as the route's categoryKey
 * and changes through the category drawer. Every play request, whether from the route, a zap, a
 * menu or a retry, goes through livePlayerScreenRequest, so a blocked channel waits for the PIN
 * dialog. Overlay and menu visibility are local flags, and the root Box handles remote keys only
 * while no menu is open.
 */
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
    val channelCustomizations by vm.channelCustomizations.collectAsStateWithLifecycle()
    val categoryCustomizations by vm.categoryCustomizations.collectAsStateWithLifecycle()
    val server by vm.activeServer.collectAsStateWithLifecycle()
    val blockedChannels by vm.blockedLiveChannels.collectAsStateWithLifecycle()
    val blockedCategories by vm.blockedLiveCategories.collectAsStateWithLifecycle()
    val blockedCustomCategories by vm.blockedCustomCategories.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    val playerFocusRequester = remember { FocusRequester() }
    // Reset to the route's key whenever that changes; otherwise only the category drawer changes
    // it.
    val activeCategoryKey = remember(categoryKey) { mutableStateOf(categoryKey) }

    // categoria customizada "default" (Meus Canais) — alimenta as linhas virtuais da categoria padrão
    val defaultCustomCategory = remember(customCategories) {
        customCategories.firstOrNull { it.id.endsWith(":my-tv") }
    }
    // Key of the My TV category, or null when there is none; categoryChannels compares the active
    // key with it.
    val defaultCustomKey = defaultCustomCategory?.let { "custom:${it.id}" }

    // IDs dos canais da categoria custom ativa.
    val customMembershipFlow = remember(activeCategoryKey.value) {
        // Rebuilt only when the active key changes. A non-custom key gets a flow of one empty
        // list.
        if (activeCategoryKey.value?.startsWith("custom:") == true) vm.container.library.customCategoryMembershipIdsFlow(activeCategoryKey.value!!.removePrefix("custom:"))
        else flowOf(emptyList())
    }
    // Starts empty until the flow emits, so a newly chosen custom category zaps through an empty
    // list for a moment.
    val customMembershipIds by customMembershipFlow.collectAsState(emptyList())
    // Categorias do servidor ativo bloqueadas com PIN, ocultadas quando o conteúdo bloqueado fica escondido.
    val activeServerId = server?.id
    // The same server-scoped stripping as on the browse screen: "s1:42" becomes "42" while server
    // s1 is active. Keys of other servers are dropped.
    val blockedServerCategoryIds = remember(blockedCategories, activeServerId, technical.hideBlockedContent) {
        if (technical.hideBlockedContent && server != null && vm.container.pinManager.hasPin()) {
            blockedCategories
                .mapNotNull { if (it.startsWith("${server!!.id}:")) it.removePrefix("${server!!.id}:") else null }
                .toSet()
        } else emptySet()
    }
    // Blocked channel and custom-category sets are filled only when hiding is on and a PIN exists.
    val blockedChannelIds = remember(blockedChannels, technical.hideBlockedContent) {
        if (technical.hideBlockedContent && vm.container.pinManager.hasPin()) blockedChannels.toSet() else emptySet()
    }
    val blockedCustomCategoryIds = remember(blockedCustomCategories, technical.hideBlockedContent) {
        if (technical.hideBlockedContent && vm.container.pinManager.hasPin()) blockedCustomCategories.toSet() else emptySet()
    }
    val categoryChannels = remember(channels, myTvChannels, channelCustomizations, categoryCustomizations, customMembershipIds, activeCategoryKey.value, defaultCustomKey, blockedServerCategoryIds, blockedChannelIds, blockedCustomCategoryIds) {
        if (activeCategoryKey.value?.startsWith("custom:") == true && activeCategoryKey.value!!.removePrefix("custom:") in blockedCustomCategoryIds) emptyList()
        else if (activeCategoryKey.value == defaultCustomKey) myTvChannels.filter { c -> channelCustomizations.firstOrNull { it.logicalChannelId == c.id }?.hidden != true && c.id !in blockedChannelIds }
        else channelsForCategory(channels, channelCustomizations, categoryCustomizations, customMembershipIds, activeCategoryKey.value).filter { it.id !in blockedChannelIds && it.originalCategoryId !in blockedServerCategoryIds }
    }
    val hiddenCategoryIds = remember(categoryCustomizations) { categoryCustomizations.filter { it.hidden }.map { it.rawCategoryId }.toSet() }
    val categoryOptions = remember(categories, customCategories, categoryCustomizations, hiddenCategoryIds, blockedServerCategoryIds, blockedCustomCategoryIds) {
        buildList {
            customCategories.firstOrNull { category -> category.id.endsWith(":my-tv") && !category.hidden && category.id !in blockedCustomCategoryIds }
                ?.let { category -> add(PlayerCategoryOption("custom:${category.id}", category.name)) }
            add(PlayerCategoryOption(null, "Todos"))
            customCategories.filter { category -> !category.hidden && !category.id.endsWith(":my-tv") && category.id !in blockedCustomCategoryIds }
                .forEach { category -> add(PlayerCategoryOption("custom:${category.id}", category.name)) }
            categories.filter { category -> category.categoryId !in hiddenCategoryIds && category.categoryId !in blockedServerCategoryIds }
                .sortedBy { category -> categoryCustomizations.firstOrNull { it.rawCategoryId == category.categoryId }?.customName ?: category.name }
                .forEach { category ->
                    val customName = categoryCustomizations.firstOrNull { it.rawCategoryId == category.categoryId }?.customName ?: category.name
                    add(PlayerCategoryOption("server:${category.categoryId}", customName))
                }
        }
    }
    // The overlay starts visible. The effect on the variant and status bumps overlayTick on first
    // composition, which starts its hide timer.
    var overlay by remember { mutableStateOf(true) }
    var overlayTick by remember { mutableIntStateOf(0) }
    var miniGuide by remember { mutableStateOf(false) }
    var playerCategories by remember { mutableStateOf(false) }
    var qualityMenu by remember { mutableStateOf(false) }
    var advancedMenu by remember { mutableStateOf(false) }
    var channelMenu by remember { mutableStateOf(false) }
    // 0 means the next OK only shows the overlay; 1 means the next OK opens the channel menu.
    var okStage by remember { mutableIntStateOf(0) }
    // Value for PlayerView.resizeMode; 0 is RESIZE_MODE_FIT, and the advanced menu sets FIT, FILL
    // or ZOOM.
    var resizeMode by remember { mutableIntStateOf(0) }
    // The request held back by the PIN dialog, together with the block keys it still needs in
    // pendingBlocks.
    val pendingAction = remember { mutableStateOf<PendingLiveAction?>(null) }
    val pendingBlocks = remember { mutableStateOf<List<String>>(emptyList()) }
    // Block keys unlocked by a correct PIN while this screen is composed. A later request whose
    // keys are all in here plays without asking again. The list is lost when the screen leaves the
    // composition.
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
        value = vm.container.library.currentAndNext(logicalChannelId) ?: (null to null)
    }

    // Each new route channel id issues an automatic play request, which may open the PIN dialog
    // instead of playing.
    LaunchedEffect(channelId) { livePlayerScreenRequest(scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, player, PendingLiveAction.Auto(channelId)) }
    // Overlay reaparece a cada troca de variante ou de estado do player.
    LaunchedEffect(playerState.currentVariant?.id, playerState.status) { okStage = 0; overlay = true; overlayTick++ }
    // Após `overlaySeconds` sem nova interação, apaga o overlay e volta o OK ao estado inicial,
    // a menos que algum menu ou o diálogo de PIN esteja aberto.
    LaunchedEffect(overlayTick) { if (overlayTick <= 0) return@LaunchedEffect; delay(technical.overlaySeconds * 1000L); if (!miniGuide && !playerCategories && !qualityMenu && !advancedMenu && !channelMenu && !pinDialog.value) { overlay = false; okStage = 0 } }
    // Leaving this screen releases the player, whatever it is playing.
    DisposableEffect(Unit) { onDispose { player.release() } }
    // True while any menu or the PIN dialog is open. It gates the back handler, the root's
    // focusability and its key handling.
    val modalOpen = miniGuide || playerCategories || qualityMenu || advancedMenu || channelMenu || pinDialog.value
    // With a menu open, back closes every menu and the dialog at once, resets the OK cycle and
    // restarts the overlay timer. With none open, this handler is disabled.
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
            // Returning false, while a menu is open or for key-up events, lets the event go on to
            // the focused menu.
            when (event.key) {
                // Back and Escape leave the player by popping the navigation back stack.
                Key.Back, Key.Escape -> { nav.popBackStack(); true }
                // Menu opens the quality menu and Info the track menu; both keep the overlay up
                // and restart its timer.
                Key.Menu -> { qualityMenu = true; overlay = true; overlayTick++; true }
                Key.Info -> { advancedMenu = true; overlay = true; overlayTick++; true }
                // The first OK shows the overlay and arms the second stage. A second OK while
                // armed opens the channel menu and disarms. The overlay timeout, and back with a
                // menu open, also put the stage back to 0.
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    overlay = true
                    overlayTick++
                    if (okStage == 0) okStage = 1 else { okStage = 0; channelMenu = true }
                    true
                }
                // Right opens the mini guide and Left the category drawer, without touching the OK
                // stage.
                Key.DirectionRight -> { miniGuide = true; true }
                Key.DirectionLeft -> { playerCategories = true; true }
                // Up and Channel Up move to the next list index, Down and Channel Down to the
                // previous one. The key is consumed even when the list is empty.
                Key.DirectionUp, Key.DirectionDown, Key.ChannelUp, Key.ChannelDown -> {
                    if (categoryChannels.isNotEmpty()) {
                        // The current player state and settings are wrapped in new State objects
                        // because zapLiveChannel reads them through State.
                        val step = if (event.key == Key.DirectionUp || event.key == Key.ChannelUp) 1 else -1
                        // Wraps around the ends only with circular zapping on; a channel not in the
                        // list does not zap.
                        zapLiveChannel(channelId, categoryChannels, mutableStateOf(playerState), mutableStateOf(technical), scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, player, step)
                    }
                    true
                }
                else -> false
            }
        }) {
        // The factory applies the resize mode once and attaches the view. update applies it again
        // whenever the advanced menu changes resizeMode.
        AndroidView(factory = { context -> PlayerView(context).also { view -> view.useController = false; view.resizeMode = resizeMode; player.attach(view) } },
            modifier = Modifier.fillMaxSize(),
            update = { view -> view.resizeMode = resizeMode })
        // Programme data follows the logical channel now playing, not the route's id.
        if (overlay) PlayerOverlay(playerState, epg.first, epg.second, technical.showChannelNumber, technical.showQuality)
        // A failed status covers the video with a message and a retry button.
        if (playerState.status is PlayerStatus.Failed) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Surface(shape = MaterialTheme.shapes.large, color = Color.Black.copy(alpha = .8f)) {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Não foi possível reproduzir este canal")
                    // Retries the logical channel the player last reported, or the route's channel
                    // when it reported none.
                    Button(onClick = { livePlayerScreenRequest(scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, player, PendingLiveAction.Auto(playerState.logicalChannelId ?: channelId)) }) {
                        Text("Tentar novamente")
                    }
                }
            }
        }

        // Choosing a channel closes the guide and requests it through the PIN gate. The guide's
        // Left swaps it for the category drawer.
        if (miniGuide) MiniGuide(vm, categoryChannels, playerState.logicalChannelId, { id -> miniGuide = false; livePlayerScreenRequest(scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, player, PendingLiveAction.Auto(id)) }, { miniGuide = false; playerCategories = true }, { miniGuide = false })
        // Picking a category replaces activeCategoryKey, which rebuilds categoryChannels, then
        // closes the drawer and opens the mini guide on the new list. Right returns to the guide
        // without changing the category.
        if (playerCategories) PlayerCategoryDrawer(categoryOptions, activeCategoryKey.value, { key -> activeCategoryKey.value = key; playerCategories = false; miniGuide = true }, { playerCategories = false; miniGuide = true }, { playerCategories = false })
        // A quality choice replays the current logical channel, or the route's channel, with that
        // preference. The menu's extra button swaps it for the advanced menu.
        if (qualityMenu) QualityMenu(playerState.currentVariant?.sourceName, { quality -> qualityMenu = false; livePlayerScreenRequest(scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, player, PendingLiveAction.Auto(playerState.logicalChannelId ?: channelId, quality)) }) { qualityMenu = false; advancedMenu = true }
        // The advanced menu changes only resizeMode here; track choices go straight to the player.
        if (advancedMenu) AdvancedPlayerMenu(player, resizeMode, { resizeMode = it }) { advancedMenu = false }
        // "Automático" replays the channel with preferences, and a variant choice asks for that
        // exact variant of the same channel. Both close the menu and go through the PIN gate.
        if (channelMenu) ChannelSelectionMenu(vm, playerState.logicalChannelId ?: channelId, playerState.currentVariant?.id, { channelMenu = false; livePlayerScreenRequest(scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, player, PendingLiveAction.Auto(playerState.logicalChannelId ?: channelId)) }, { variantId -> channelMenu = false; livePlayerScreenRequest(scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, player, PendingLiveAction.Variant(playerState.logicalChannelId ?: channelId, variantId)) }, { channelMenu = false })
    }
    // Confirming with a correct PIN adds the pending keys to unlockedBlocks before running the
    // held action, so the same keys pass at once on later zaps. Dismissing or cancelling only
    // hides the dialog.
    if (pinDialog.value) AlertDialog(
        onDismissRequest = { pinDialog.value = false },
        confirmButton = {
            TextButton(onClick = {
                if (vm.container.pinManager.verify(pin.value)) {
                    // Keys are appended as they are, so a key can appear in the list more than
                    // once.
                    unlockedBlocks.addAll(pendingBlocks.value)
                    // The PIN text is cleared only on success. On a wrong PIN it stays in the
                    // field and the error flag is set.
                    // The pending action is read before it is cleared, and runs once the dialog is closed.
                    val action = pendingAction.value
                    pendingAction.value = null
                    pinDialog.value = false
                    pinError.value = false
                    pin.value = ""
                    action?.let { executeLiveAction(player, it) }
                } else pinError.value = true
            }) { Text("Confirmar") }
        },
        dismissButton = { TextButton(onClick = { pinDialog.value = false }) { Text("Cancelar") } },
        title = { Text("PIN") },
        text = { LivePlayerPinContent(pin, pinError) }
    )
}

/**
 * Small readers and writers over State holders, used by the helpers further down so that each read
 * or write of screen state goes through a named call.
 */
private fun getActiveCategoryKey(state: State<String?>): String? = state.value

private fun isFullscreen(state: MutableState<Boolean>): Boolean = state.value

internal fun setFullscreen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getRetryCounter(state: MutableIntState): Int = state.intValue

private fun isInfoVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun setInfoVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMenuVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun setMenuVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isSidebarOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setSidebarOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isGuideOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setGuideOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isStatsVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun setStatsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getZapOffset(state: MutableIntState): Int = state.intValue

private fun getResizeMode(state: MutableIntState): Int = state.intValue

private fun getPendingAction(state: MutableState<PendingLiveAction?>): PendingLiveAction? = state.value

private fun getPendingBlocks(state: MutableState<List<String>>): List<String> = state.value

private fun isPinDialogVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setPinDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPin(state: MutableState<String>): String = state.value

private fun isPinError(state: MutableState<Boolean>): Boolean = state.value

private fun setPinError(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// A play request the PIN may hold back: the channel's best variant (with a quality chosen by hand), or one variant.
sealed class PendingLiveAction {
    /**
     * Both kinds carry the channel, so the PIN gate can look up its block keys in the same way.
     */
    abstract val channelId: String
    /**
     * quality stays null for the requests from the route, zaps, retries and the channel menu; only
     * the quality menu sets it.
     */
    data class Auto(override val channelId: String, val quality: QualityPreference? = null) : PendingLiveAction()
    /**
     * One exact variant by id, chosen in the channel menu.
     */
    data class Variant(override val channelId: String, val variantId: Long) : PendingLiveAction()
}

// An entry of the player's category drawer; a null key is "Todos".
data class PlayerCategoryOption(val key: String?, val label: String)

private fun setPendingAction(state: MutableState<PendingLiveAction?>, value: PendingLiveAction?) { state.value = value }

private fun setPendingBlocks(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setPin(state: MutableState<String>, value: String) { state.value = value }

private fun currentPlayerState(state: State<SmartPlayerState>): SmartPlayerState = state.value

private fun currentTechnicalSettings(state: State<TechnicalSettings>): TechnicalSettings = state.value

private fun setZapOffset(state: MutableIntState, value: Int) { state.intValue = value }

private fun setRetryCounter(state: MutableIntState, value: Int) { state.intValue = value }

private fun pinInput(state: MutableState<String>): String = state.value

private fun setPinInput(state: MutableState<String>, value: String) { state.value = value }

private fun pinError(state: MutableState<Boolean>): Boolean = state.value

private fun pendingAction(state: MutableState<PendingLiveAction?>): PendingLiveAction? = state.value

private fun blockedChannels(state: MutableState<List<String>>): List<String> = state.value

private fun setBlockedChannels(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setPinRequired(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setAutoPlaying(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setAutoFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Same as executeLiveAction, under the name the unlock button uses.
 */
private fun executePendingAction(controller: SmartPlayerController, action: PendingLiveAction) = executeLiveAction(controller, action)

// The route's PIN-gated play request.
private fun livePlayerScreenRequest(scope: CoroutineScope, vm: AppViewModel, activeCategoryKey: State<String?>, unlockedBlocks: SnapshotStateList<String>, pendingAction: MutableState<PendingLiveAction?>, pendingBlocks: MutableState<List<String>>, pin: MutableState<String>, pinError: MutableState<Boolean>, pinDialog: MutableState<Boolean>, player: SmartPlayerController, action: PendingLiveAction) =
    requestLivePlay(scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, player, action)

// The PIN sheet's request: the same gate, opened from the channel's own category.
private fun requestLiveAction(scope: CoroutineScope, model: AppViewModel, pending: MutableState<PendingLiveAction?>, blocked: SnapshotStateList<String>, pinRequired: MutableState<Boolean>, pinError: MutableState<Boolean>, busy: MutableState<Boolean>, retryFlag: MutableState<Boolean>, closeFlag: MutableState<Boolean>, controller: SmartPlayerController, action: PendingLiveAction) =
    requestLivePlay(scope, model, mutableStateOf(null), blocked, pending, mutableStateOf(emptyList()), mutableStateOf(""), pinError, pinRequired, controller, action)

/**
 * Runs a request with no check. Auto asks the controller for the channel, with the optional
 * quality, and Variant for the exact variant id. Both pass true as the last argument, where the
 * browse preview passes false.
 */
private fun executeLiveAction(controller: SmartPlayerController, action: PendingLiveAction) {
    when (action) {
        is PendingLiveAction.Auto -> controller.playLive(action.channelId, action.quality, true)
        is PendingLiveAction.Variant -> controller.playLiveVariant(action.variantId, action.channelId, true)
    }
}

/**
 * The PIN gate for play requests. In a coroutine it reads the active profile and the channel's
 * block keys for the current category key, then removes those already unlocked. If any keys remain
 * and a PIN exists, the action and its missing keys are stored, the PIN field and error are reset,
 * and the dialog opens. Otherwise the action runs at once. Example: keys A and B with A unlocked
 * leave B, and the dialog asks for the PIN.
 */
private fun requestLivePlay(
    scope: CoroutineScope,
    model: AppViewModel,
    activeCategoryKey: State<String?>,
    unlockedBlocks: SnapshotStateList<String>,
    pendingAction: MutableState<PendingLiveAction?>,
    pendingBlocks: MutableState<List<String>>,
    pin: MutableState<String>,
    pinError: MutableState<Boolean>,
    pinDialog: MutableState<Boolean>,
    controller: SmartPlayerController,
    action: PendingLiveAction
) {
    scope.launch {
        val profileId = model.container.library.activeProfileId()
        // The category key is read when the coroutine runs, not when the request was made.
        val blockKeys = model.container.library.liveBlockKeys(profileId, action.channelId, getActiveCategoryKey(activeCategoryKey))
        val lockedBlocks = blockKeys.filter { !unlockedBlocks.contains(it) }
        // Ask for the PIN when the channel hits blocks not yet unlocked
        if (lockedBlocks.isNotEmpty() && model.container.pinManager.hasPin()) {
            setPendingAction(pendingAction, action)
            setPendingBlocks(pendingBlocks, lockedBlocks)
            setPin(pin, "")
            setPinError(pinError, false)
            setPinDialogVisible(pinDialog, true)
        } else {
            // Reached when no keys are locked, and also when keys are locked but no PIN is set on
            // the device.
            executeLiveAction(controller, action)
        }
    }
}

/**
 * Finds the playing logical channel in the list, or the route's channel when the player reports
 * none, and steps offset places from it.
 */
internal fun zapLiveChannel(
    channelId: String,
    channels: List<CanonicalChannelEntity>,
    playerState: State<SmartPlayerState>,
    settings: State<TechnicalSettings>,
    scope: CoroutineScope,
    model: AppViewModel,
    activeCategoryKey: State<String?>,
    unlockedBlocks: SnapshotStateList<String>,
    pendingAction: MutableState<PendingLiveAction?>,
    pendingBlocks: MutableState<List<String>>,
    pin: MutableState<String>,
    pinError: MutableState<Boolean>,
    pinDialog: MutableState<Boolean>,
    controller: SmartPlayerController,
    offset: Int
) {
    val current = currentPlayerState(playerState).logicalChannelId ?: channelId
    val currentIndex = channels.indexOfFirst { it.id == current }
    // Returns without a request when the list is empty or the current channel is not in it.
    if (currentIndex < 0 || channels.isEmpty()) return
    val nextIndex = currentIndex + offset
    // Example with 5 channels, current index 0 and offset −1. Circular mode gives ((−1 % 5) + 5) %
    // 5 = 4, the last channel. Otherwise coerceIn keeps index 0, so the same channel is requested
    // again.
    val wrapped = if (currentTechnicalSettings(settings).circularZapping) {
        ((nextIndex % channels.size) + channels.size) % channels.size
    } else {
        nextIndex.coerceIn(0, channels.lastIndex)
    }
    // The target goes through the same PIN gate as any other request.
    requestLivePlay(scope, model, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, controller, PendingLiveAction.Auto(channels[wrapped].id))
}

/**
 * Hides info, menu, sidebar, guide, stats and PIN dialog, sets the zap offset to 0 and fullscreen
 * to true, and raises the retry counter by one, for example from 2 to 3.
 */
internal fun resetPlayerOverlays(infoVisible: MutableState<Boolean>, menuVisible: MutableState<Boolean>, sidebarOpen: MutableState<Boolean>, guideOpen: MutableState<Boolean>, statsVisible: MutableState<Boolean>, pinDialogVisible: MutableState<Boolean>, zapOffset: MutableIntState, fullscreen: MutableState<Boolean>, retryCounter: MutableIntState) {
    setInfoVisible(infoVisible, false)
    setMenuVisible(menuVisible, false)
    setSidebarOpen(sidebarOpen, false)
    setGuideOpen(guideOpen, false)
    setStatsVisible(statsVisible, false)
    setPinDialogVisible(pinDialogVisible, false)
    setZapOffset(zapOffset, 0)
    setFullscreen(fullscreen, true)
    setRetryCounter(retryCounter, getRetryCounter(retryCounter) + 1)
}

/**
 * Binds the controller's player directly to a new view with the built-in controls off and the
 * screen kept on. Turning both focus flags off keeps the view from taking D-pad focus, so key
 * events stay with the composables.
 */
internal fun createPlayerView(controller: SmartPlayerController, resizeMode: MutableIntState, ctx: Context): PlayerView =
    PlayerView(ctx).apply {
        player = controller.player
        useController = false
        keepScreenOn = true
        this.resizeMode = getResizeMode(resizeMode)
        isFocusable = false
        isFocusableInTouchMode = false
    }

/**
 * Applies the current resize mode to an existing view, for use when the mode changes after
 * creation.
 */
internal fun updatePlayerResizeMode(resizeMode: MutableIntState, view: PlayerView) {
    view.resizeMode = getResizeMode(resizeMode)
}

/**
 * Error panel with a retry button. It casts the status to Failed, so it must be composed only
 * while the player reports Failed, or the cast throws. The retry lambda is remembered on the
 * listed keys only, and the PIN states it also captures are not among them.
 */
@Composable
internal fun PlaybackErrorContent(scope: CoroutineScope, model: AppViewModel, activeCategoryKey: MutableState<String>, controller: SmartPlayerController, playerState: State<SmartPlayerState>, channelId: String, unlockedBlocks: SnapshotStateList<String>, pendingAction: MutableState<PendingLiveAction?>, pendingBlocks: MutableState<List<String>>, pin: MutableState<String>, pinError: MutableState<Boolean>, pinDialog: MutableState<Boolean>) {
    Column(Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text((currentPlayerState(playerState).status as PlayerStatus.Failed).message, color = AppColors.error)
        Spacer(Modifier.height(12.dp))
        FocusButton(
            label = "Tentar novamente",
            onClick = remember(scope, model, activeCategoryKey, controller, playerState, channelId) {
                {
                    retryPlayback(
                        channelId = channelId,
                        playerState = playerState,
                        scope = scope,
                        model = model,
                        activeCategoryKey = activeCategoryKey,
                        unlockedBlocks = unlockedBlocks,
                        pendingAction = pendingAction,
                        pendingBlocks = pendingBlocks,
                        pin = pin,
                        pinError = pinError,
                        pinDialog = pinDialog,
                        controller = controller
                    )
                }
            }
        )
    }
}

/**
 * Retries the logical channel the player last reported, or channelId, as an automatic request
 * through the PIN gate.
 */
private fun retryPlayback(channelId: String, playerState: State<SmartPlayerState>, scope: CoroutineScope, model: AppViewModel, activeCategoryKey: MutableState<String>, unlockedBlocks: SnapshotStateList<String>, pendingAction: MutableState<PendingLiveAction?>, pendingBlocks: MutableState<List<String>>, pin: MutableState<String>, pinError: MutableState<Boolean>, pinDialog: MutableState<Boolean>, controller: SmartPlayerController) {
    requestLivePlay(scope, model, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, controller, PendingLiveAction.Auto(currentPlayerState(playerState).logicalChannelId ?: channelId))
}

/**
 * Hides the info panel first, then requests the chosen channel through the PIN gate.
 */
internal fun onChannelChosen(infoVisible: MutableState<Boolean>, scope: CoroutineScope, model: AppViewModel, activeCategoryKey: MutableState<String>, unlockedBlocks: SnapshotStateList<String>, pendingAction: MutableState<PendingLiveAction?>, pendingBlocks: MutableState<List<String>>, pin: MutableState<String>, pinError: MutableState<Boolean>, pinDialog: MutableState<Boolean>, controller: SmartPlayerController, channelId: String) {
    setInfoVisible(infoVisible, false)
    requestLivePlay(scope, model, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, controller, PendingLiveAction.Auto(channelId))
}

/**
 * Flag helpers for a sheet-and-PIN flow: each closes one panel and, where the name says so, opens
 * the other.
 */
private fun hideSheetShowPin(sheet: MutableState<Boolean>, pinSheet: MutableState<Boolean>) { sheet.value = false; pinSheet.value = true }

private fun hideSheet(sheet: MutableState<Boolean>) { sheet.value = false }

/**
 * Stores the typed text before swapping the PIN sheet back for the main sheet.
 */
private fun submitChannelPin(pinInput: MutableState<String>, pinSheet: MutableState<Boolean>, sheet: MutableState<Boolean>, text: String) { pinInput.value = text; pinSheet.value = false; sheet.value = true }

private fun swapPinAndSheet(pinSheet: MutableState<Boolean>, sheet: MutableState<Boolean>) { pinSheet.value = false; sheet.value = true }

private fun hidePinSheet(pinSheet: MutableState<Boolean>) { pinSheet.value = false }

private fun hideAutoShowVariant(autoFlag: MutableState<Boolean>, variantOpen: MutableState<Boolean>) { autoFlag.value = false; variantOpen.value = true }

private fun selectIndex(index: MutableIntState, value: Int) { index.intValue = value }

private fun hideVariant(variantOpen: MutableState<Boolean>) { variantOpen.value = false }

private fun hideAutoFlag(autoFlag: MutableState<Boolean>) { autoFlag.value = false }

private fun hidePinRequired(pinRequired: MutableState<Boolean>) { pinRequired.value = false }

/**
 * Body of the PIN dialog. Any edit clears the error flag, so "PIN incorreto" stays only until the
 * next keystroke.
 */
@Composable
private fun LivePlayerPinContent(pinInput: MutableState<String>, pinError: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Digite o PIN para assistir.")
        Spacer(Modifier.height(8.dp))
        TvTextField(
            pinInput(pinInput),
            // Only digits are kept, at most 8 of them.
            { setPinInput(pinInput, it.filter { c -> c.isDigit() }.take(8)); setPinError(pinError, false) },
            if (pinError(pinError)) "PIN incorreto" else "PIN",
            Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation()
        )
    }
}

@Composable
private fun UnlockButton(
    model: AppViewModel,
    pinInput: MutableState<String>,
    blockedState: MutableState<List<String>>,
    blocked: SnapshotStateList<String>,
    pending: MutableState<PendingLiveAction?>,
    pinRequired: MutableState<Boolean>,
    pinError: MutableState<Boolean>,
    controller: SmartPlayerController
) {
    // Enabled from four digits up. A correct PIN adds each pending key that is not yet in blocked,
    // reads the held action, clears the pending state, input and error, and then runs the action.
    // A wrong PIN only sets the error flag.
    FocusButton("Desbloquear", {
        if (model.container.pinManager.verify(pinInput(pinInput))) {
            blockedChannels(blockedState).forEach { if (!blocked.contains(it)) blocked.add(it) }
            val action = pendingAction(pending)
            setPinRequired(pinRequired, false)
            setPendingAction(pending, null)
            setBlockedChannels(blockedState, emptyList())
            setPinInput(pinInput, "")
            setPinError(pinError, false)
            action?.let { pending -> executePendingAction(controller, pending) }
        } else {
            setPinError(pinError, true)
        }
    }, enabled = pinInput(pinInput).length >= 4)
}

/**
 * Closes the PIN prompt only: the held action, the pending keys and the typed input stay as they
 * were.
 */
@Composable
private fun CancelButton(pinRequired: MutableState<Boolean>) {
    FocusButton("Cancelar", { setPinRequired(pinRequired, false) })
}

/**
 * Turns the auto flag off, then asks for the current logical channel, or fallbackId, with the
 * chosen quality through requestLiveAction. requestLiveAction looks up block keys with no
 * category.
 */
private fun autoPlayChannel(
    fallbackId: String,
    autoFlag: MutableState<Boolean>,
    playerState: State<SmartPlayerState>,
    scope: CoroutineScope,
    model: AppViewModel,
    pending: MutableState<PendingLiveAction?>,
    blocked: SnapshotStateList<String>,
    pinRequired: MutableState<Boolean>,
    pinError: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    retryFlag: MutableState<Boolean>,
    closeFlag: MutableState<Boolean>,
    controller: SmartPlayerController,
    quality: QualityPreference
) {
    setAutoPlaying(autoFlag, false)
    requestLiveAction(scope, model, pending, blocked, pinRequired, pinError, busy, retryFlag, closeFlag, controller, PendingLiveAction.Auto(currentPlayerState(playerState).logicalChannelId ?: fallbackId, quality))
}

/**
 * Same as autoPlayChannel without a quality, so the player's preferences decide.
 */
private fun autoPlayDefault(
    fallbackId: String,
    autoFlag: MutableState<Boolean>,
    playerState: State<SmartPlayerState>,
    scope: CoroutineScope,
    model: AppViewModel,
    pending: MutableState<PendingLiveAction?>,
    blocked: SnapshotStateList<String>,
    pinRequired: MutableState<Boolean>,
    pinError: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    retryFlag: MutableState<Boolean>,
    closeFlag: MutableState<Boolean>,
    controller: SmartPlayerController
) {
    setAutoFlag(autoFlag, false)
    requestLiveAction(scope, model, pending, blocked, pinRequired, pinError, busy, retryFlag, closeFlag, controller, PendingLiveAction.Auto(currentPlayerState(playerState).logicalChannelId ?: fallbackId))
}

/**
 * Turns the auto flag off and asks for one variant of the current logical channel, or fallbackId,
 * through the same gate.
 */
private fun playVariant(
    fallbackId: String,
    autoFlag: MutableState<Boolean>,
    playerState: State<SmartPlayerState>,
    scope: CoroutineScope,
    model: AppViewModel,
    pending: MutableState<PendingLiveAction?>,
    blocked: SnapshotStateList<String>,
    pinRequired: MutableState<Boolean>,
    pinError: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    retryFlag: MutableState<Boolean>,
    closeFlag: MutableState<Boolean>,
    controller: SmartPlayerController,
    variantId: Long
) {
    setAutoFlag(autoFlag, false)
    requestLiveAction(scope, model, pending, blocked, pinRequired, pinError, busy, retryFlag, closeFlag, controller, PendingLiveAction.Variant(currentPlayerState(playerState).logicalChannelId ?: fallbackId, variantId))
}

// Bottom overlay shown over the player: channel title, quality badge, programme progress,
// signal health and remote-control hints.
@Composable
private fun PlayerOverlay(
    state: SmartPlayerState,
    current: EpgProgramEntity?,
    next: EpgProgramEntity?,
    showNumber: Boolean,
    showQuality: Boolean
) {
    // Anchored to the bottom edge over the whole screen. The title falls back to "Canal" when the
    // state has none.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomStart) {
        Surface(
            color = Color.Black.copy(alpha = 0.72f),
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(Modifier.padding(horizontal = 36.dp, vertical = 20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(state.title ?: "Canal", style = MaterialTheme.typography.headlineMedium)
                    if (showQuality) {
                        state.currentVariant?.let { variant ->
                            Spacer(Modifier.width(14.dp))
                            Surface(
                                color = AppColors.surfaceAlt,
                                contentColor = AppColors.textPrimary,
                                shape = MaterialTheme.shapes.small
                            ) {
                                // HEVC in the quality text wins over size. Otherwise the width or
                                // height thresholds decide: 3840×2160 gives "4K HDR", 1920×1080
                                // "FHD", 1280×720 "HD", and 720×576 shows the variant's quality
                                // text, or "SD" when that is blank.
                                val label = when {
                                    variant.quality.contains("HEVC") -> "UHD · HEVC"
                                    variant.width >= 3000 || variant.height >= 1500 -> "4K HDR"
                                    variant.width >= 1900 || variant.height >= 1000 -> "FHD"
                                    variant.width >= 1200 || variant.height >= 700 -> "HD"
                                    else -> variant.quality.ifBlank { "SD" }
                                }
                                Text(label, modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp), color = AppColors.textPrimary, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
                if (current != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(current.title, style = MaterialTheme.typography.titleMedium)
                    // At least 1 ms, so a programme whose end is not after its start cannot divide
                    // by zero.
                    val total = (current.endUtcMillis - current.startUtcMillis).coerceAtLeast(1)
                    // The clock is read while composing, so the bar moves only when the overlay
                    // recomposes. Example: a programme from 20:00 to 21:00 at 20:15 gives 15 of 60
                    // minutes, 0.25. Before the start or after the end the value is clamped to 0
                    // or 1.
                    val elapsed = (System.currentTimeMillis() - current.startUtcMillis).coerceIn(0, total)
                    // Fraction of the current programme already aired
                    val progress = remember(elapsed, total) { { elapsed.toFloat() / total } }
                    LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier
                            .width(420.dp)
                            .padding(top = 5.dp)
                    )
                }
                if (next != null) {
                    Text(
                        text = "A seguir: ${next.title}",
                        color = AppColors.textSecondary,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                // Signal health of the playing variant, as a word and a colour from the same
                // thresholds.
                state.currentVariant?.let { variant ->
                    Text(
                        text = healthLabel(variant.healthScore),
                        color = healthColor(variant.healthScore),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                // Fixed hint line describing what the remote keys do on this screen.
                Text(
                    text = "↑/↓ trocar canal  •  OK informações · OK novamente canal e região  •  → mini guia  •  ← categorias  •  Menu qualidade  •  Info áudio e legendas",
                    color = AppColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
        }
    }
}

/**
 * Badge text built from the variant's resolution class and codec, joined by " · ".
 */
@Composable

fun playerOverlayLabel(entity: ChannelVariantEntity) {
    Text(
        "${entity.resolutionClass} · ${entity.codec}",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = AppColors.textPrimary,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * 90 and up reads Excelente, 70 to 89 Boa, 40 to 69 Instável, and anything lower, negatives
 * included, Indisponível. For example, 85 gives Boa.
 */
private fun healthLabel(score: Int): String {
    return when {
        score >= 90 -> "Excelente"
        score >= 70 -> "Boa"
        score >= 40 -> "Instável"
        else -> "Indisponível"
    }
}

/**
 * Same thresholds as healthLabel, so the label and its colour always match.
 */
private fun healthColor(score: Int): Color {
    return when {
        score >= 90 -> AppColors.success
        score >= 70 -> AppColors.primary
        score >= 40 -> AppColors.warning
        else -> AppColors.error
    }
}

/**
 * Channel panel over the player. It opens scrolled to the playing channel, or to the first row
 * when that channel is not in the list, and puts focus there so Up and Down start from it.
 */
@Composable
private fun MiniGuide(
    model: AppViewModel,
    channels: List<CanonicalChannelEntity>,
    currentId: String?,
    onSelect: (String) -> Unit,
    onCategories: () -> Unit,
    onClose: () -> Unit,
) {
    val requester = remember { FocusRequester() }
    // Index of the playing channel, or 0 when it is not in the list; it picks the row that takes
    // focus.
    val currentIndex = remember(channels, currentId) {
        channels.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: 0
    }
    // Inicia já perto do canal atual.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = currentIndex.coerceAtMost((channels.size - 1).coerceAtLeast(0)),
    )

    // Runs again when the list or the playing channel changes. An empty list leaves focus where it
    // was.
    LaunchedEffect(channels, currentId) {
        if (channels.isEmpty()) return@LaunchedEffect
        val target = currentIndex.coerceIn(0, channels.lastIndex)
        // Garante que o item do canal atual esteja composto antes de solicitar foco.
        listState.scrollToItem(target)
        // One frame after the scroll, the target row exists and holds the requester.
        withFrameNanos {}
        requester.requestFocus()
    }

    Surface(
        modifier = Modifier
            .fillMaxHeight()
            .width(620.dp)
            .padding(20.dp)
            // O painel é um único grupo de foco.
            .focusGroup(),
        shape = MaterialTheme.shapes.large,
        color = Color.Black.copy(alpha = 0.88f),
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("Mini guia", style = MaterialTheme.typography.headlineSmall)
                // The close button sits on the same row as the title.
                FocusButton("Fechar", onClose)
            }
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Left on any row opens the category drawer through onCategories.
                miniGuideItems(
                    list = channels,
                    model = model,
                    selectedId = currentId,
                    onSelect = onSelect,
                    onLeft = onCategories,
                    selectedIndex = currentIndex,
                    requester = requester,
                )
            }
        }
    }
}

/**
 * Rows are keyed by channel id. Only the row at selectedIndex gets the requester, and the row
 * matching selectedId is marked as current. Left on any row runs onLeft, and a click passes the
 * row's channel id to onSelect.
 */
private fun LazyListScope.miniGuideItems(
    list: List<CanonicalChannelEntity>,
    model: AppViewModel,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onLeft: () -> Unit,
    selectedIndex: Int,
    requester: FocusRequester
) {
    itemsIndexed(list, key = { _, item -> item.id }) { index, channel ->
        MiniGuideRow(
            model = model,
            entity = channel,
            isCurrent = channel.id == selectedId,
            onSelect = onSelect,
            onLeft = onLeft,
            modifier = if (index == selectedIndex) Modifier.focusRequester(requester) else Modifier
        )
    }
}

@Composable
private fun MiniGuideRow(
    model: AppViewModel,
    entity: CanonicalChannelEntity,
    isCurrent: Boolean,
    onSelect: (String) -> Unit,
    onLeft: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Current and next programme of the row's channel, reloaded when the id changes. Only the
    // current one reaches the subtitle.
    val nowNext by produceState(Pair<EpgProgramEntity?, EpgProgramEntity?>(null, null), entity.id) {
        value = model.container.library.currentAndNext(entity.id)
    }
    TvListItem(
        title = entity.displayName,
        subtitle = nowNext.first?.title?.let { "Agora: $it" } ?: "Sem programação no momento",
        logoUrl = entity.logoUrl,
        modifier = modifier.fillMaxWidth(),
        height = 74.dp,
        status = if (isCurrent) "ATUAL" else null,
        onDpadLeft = onLeft,
        enabled = true,
        onClick = { onSelect(entity.id) }
    )
}

/**
 * Drawer on the left edge over the player. It finds the option whose key matches the current
 * category, falling back to the first option, scrolls there and focuses it after one frame.
 */
@Composable
private fun BoxScope.PlayerCategoryDrawer(
    options: List<PlayerCategoryOption>,
    selectedKey: String?,
    onSelect: (String?) -> Unit,
    onRight: () -> Unit,
    onClose: () -> Unit
) {
    val selectedIndex = options.indexOfFirst { it.key == selectedKey }.takeIf { it >= 0 } ?: 0
    // A new requester is made whenever the option count or the selected key changes. The effect
    // below then focuses through the new one.
    val requester = remember(options.size, selectedKey) { FocusRequester() }
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex.coerceAtMost((options.size - 1).coerceAtLeast(0)))
    LaunchedEffect(options, selectedKey) {
        if (options.isEmpty()) return@LaunchedEffect
        listState.scrollToItem(selectedIndex.coerceIn(0, options.lastIndex))
        // Wait one frame so the scrolled item is laid out before focusing it.
        withFrameNanos { }
        // runCatching covers a row that has not taken the requester yet.
        runCatching { requester.requestFocus() }
    }
    Surface(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .fillMaxHeight()
            .width(330.dp)
            .padding(20.dp)
            // Right goes back to the mini guide.
            .onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionRight) { onRight(); true } else false }
            .focusGroup(),
        shape = MaterialTheme.shapes.large,
        color = Color.Black.copy(alpha = 0.94f)
    ) {
        PlayerCategoryDrawer(
            categoryListState = listState,
            categoryOptions = options,
            onCategorySelected = { onSelect(it?.key) },
            currentCategoryOrdinal = selectedIndex,
            focusRequester = requester,
            focusedCategoryKey = selectedKey,
            onCurrentCategoryFocused = {},
            onClose = onClose
        )
    }
}

/**
 * Title row with a close button, a hint that Right returns to the mini guide, and the option list.
 */
@Composable
private fun PlayerCategoryDrawer(
    focusRequester: FocusRequester,
    categoryListState: LazyListState,
    categoryOptions: List<PlayerCategoryOption>,
    currentCategoryOrdinal: Int,
    onCurrentCategoryFocused: () -> Unit,
    focusedCategoryKey: String?,
    onCategorySelected: (PlayerCategoryOption?) -> Unit,
    onClose: () -> Unit,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Categorias", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.weight(1f))
            FocusButton("Fechar", onClick = onClose)
        }
        Text(
            "→ volta ao mini guia",
            color = AppColors.textSecondary,
            modifier = Modifier.padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        LazyColumn(
            state = categoryListState,
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            playerCategoryOptions(
                options = categoryOptions,
                onSelect = onCategorySelected,
                currentCategoryOrdinal = currentCategoryOrdinal,
                focusRequester = focusRequester,
                selectedKey = focusedCategoryKey,
                onFocusChanged = onCurrentCategoryFocused,
            )
        }
    }
}
// A drawer entry: its icon and label; selected marks the current category.
@Composable
private fun NavItem(text: String, selected: Boolean, focused: Boolean, compact: Boolean, leading: ImageVector, focusRequester: FocusRequester?, onFocusChanged: () -> Unit, onClick: () -> Unit) {
    // The button is shown selected when the entry is at the current ordinal or carries the focused
    // key. In the drawer, both mark the same row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(leading, contentDescription = null, tint = AppColors.textSecondary, modifier = Modifier.padding(end = 8.dp).size(18.dp))
        FocusButton(text, onClick, selected = selected || focused, compact = compact, focusRequester = focusRequester, onFocus = onFocusChanged, alignStart = true)
    }
}

/**
 * One row per option. Only the row at currentCategoryOrdinal gets the focus requester and a green
 * play arrow.
 */
private fun LazyListScope.playerCategoryOptions(
    options: List<PlayerCategoryOption>,
    currentCategoryOrdinal: Int,
    focusRequester: FocusRequester,
    selectedKey: String?,
    onFocusChanged: () -> Unit,
    onSelect: (PlayerCategoryOption?) -> Unit,
) {
    itemsIndexed(
        items = options,
        // The option without a key is the "all categories" entry
        key = { _, option -> option.key ?: "all" },
    ) { idx, option ->
        val isCurrent = idx == currentCategoryOrdinal
        // In the drawer this key matches at the same row as currentCategoryOrdinal, except when
        // the fallback picked the first option.
        val isFocused = option.key == selectedKey
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            NavItem(
                text = option.label,
                selected = isCurrent,
                focused = isFocused,
                compact = true,
                leading = if (option.key == null) Icons.Default.List else Icons.Default.Tv,
                focusRequester = if (isCurrent) focusRequester else null,
                onFocusChanged = onFocusChanged,
            ) {
                onSelect(option)
            }
            // The arrow marks the category whose channels the guide lists.
            if (isCurrent) {
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = null,
                    tint = AppColors.hotGreen,
                    modifier = Modifier.padding(start = 8.dp).size(14.dp),
                )
            }
        }
    }
}
/**
 * Bottom-right quality list with Auto, 4K, FHD, HD and SD, in that order; the first entry takes
 * focus after one frame.
 */
@Composable
private fun BoxScope.QualityMenu(
    source: String?,
    onChoose: (QualityPreference) -> Unit,
    onAdvanced: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        withFrameNanos { }
        focusRequester.requestFocus()
    }
    // The list is fixed and does not depend on the variants the channel offers.
    val entries = listOf(
        QualityPreference.AUTO,
        QualityPreference.UHD4K,
        QualityPreference.FHD,
        QualityPreference.HD,
        QualityPreference.SD,
    )
    Surface(
        modifier = Modifier.align(Alignment.BottomEnd).padding(28.dp).focusGroup(),
        shape = MaterialTheme.shapes.large,
        color = Color.Black.copy(alpha = 0.9f),
    ) {
        QualityMenuContent(source, entries, onAdvanced, onChoose, focusRequester)
    }
}

/**
 * Option names come from the enum, with UHD4K shown as "4K". Each click lambda is remembered on
 * the callback and the option's ordinal. The source name, when known, appears under the title.
 */
@Composable
private fun QualityMenuContent(
    selectedMessage: String?,
    available: List<QualityPreference>,
    onOpenAdvanced: () -> Unit,
    onSelect: (QualityPreference) -> Unit,
    firstFocus: FocusRequester,
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Qualidade", style = MaterialTheme.typography.headlineSmall)
        if (selectedMessage != null) Text(selectedMessage, color = AppColors.textSecondary)
        available.forEachIndexed { index, option ->
            FocusButton(
                text = option.name.replace("UHD4K", "4K"),
                onClick = remember(onSelect, option.ordinal) { { onSelect(option) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (index == 0) Modifier.focusRequester(firstFocus) else Modifier),
            )
        }
        FocusButton("Áudio, legendas e vídeo", onClick = onOpenAdvanced, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Right-side panel over the player for the resize mode and the audio and subtitle tracks. Its
 * first resize button takes focus after one frame.
 */
@Composable
private fun BoxScope.AdvancedPlayerMenu(
    controller: SmartPlayerController,
    resizeMode: Int,
    onResizeModeChanged: (Int) -> Unit,
    onClose: () -> Unit,
) {
    val player = controller.player
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Waits one frame before focusing the first option.
        withFrameNanos { }
        firstFocus.requestFocus()
    }
    Surface(
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .fillMaxHeight()
            .width(520.dp)
            .padding(22.dp)
            .focusGroup(),
        shape = MaterialTheme.shapes.large,
        color = Color.Black.copy(alpha = 0.92f),
    ) {
        AdvancedPlayerMenuContent(player, onClose, onResizeModeChanged, firstFocus)
    }
}

/**
 * Track lists are read from player.currentTracks while composing, so the ✓ marks show the
 * selection as it was at that moment. Resize choices are reported through onResizeMode, while
 * track choices change the player's track selection parameters directly.
 */
@Composable
private fun AdvancedPlayerMenuContent(
    player: ExoPlayer,
    onClose: () -> Unit,
    onResizeMode: (Int) -> Unit,
    requester: FocusRequester
) {
    Column(
        modifier = Modifier
            .padding(18.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Informações e faixas", style = MaterialTheme.typography.headlineSmall)
        Text("Vídeo", color = AppColors.textSecondary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FocusButton(
                text = "Ajustar",
                onClick = { onResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT) },
                modifier = Modifier.focusRequester(requester)
            )
            FocusButton(
                text = "Preencher",
                onClick = { onResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL) }
            )
            FocusButton(
                text = "Zoom",
                onClick = { onResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM) }
            )
        }

        // Only audio and text groups are listed; video tracks are not offered here.
        val groups = player.currentTracks.groups
        val audioGroups = groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        val textGroups = groups.filter { it.type == C.TRACK_TYPE_TEXT }
        Text("Áudio", color = AppColors.textSecondary)
        if (audioGroups.isEmpty()) {
            Text("Faixa padrão")
        } else {
            // Picking an audio track clears any earlier audio override and adds one for that track
            // alone.
            audioGroups.forEach { group ->
                for (index in 0 until group.length) {
                    val format = group.getTrackFormat(index)
                    // A track with neither label nor language gets a 1-based name: the third track
                    // of a group reads "Áudio 3".
                    val label = format.label ?: format.language ?: "Áudio ${index + 1}"
                    FocusButton(
                        text = label + if (group.isTrackSelected(index)) " ✓" else "",
                        onClick = {
                            player.trackSelectionParameters = player.trackSelectionParameters
                                .buildUpon()
                                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                .addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(index)))
                                .build()
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }

        // "Desativar" turns the text track type off. Picking a subtitle turns it back on, clears
        // earlier text overrides and selects that track.
        Text("Legendas", color = AppColors.textSecondary)
        FocusButton(
            text = "Desativar",
            onClick = {
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            },
            modifier = Modifier.fillMaxWidth()
        )
        textGroups.forEach { group ->
            for (index in 0 until group.length) {
                val format = group.getTrackFormat(index)
                val label = format.label ?: format.language ?: "Legenda ${index + 1}"
                FocusButton(
                    text = label + if (group.isTrackSelected(index)) " ✓" else "",
                    onClick = {
                        player.trackSelectionParameters = player.trackSelectionParameters
                            .buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(index)))
                            .build()
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        FocusButton("Fechar", onClose, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * With a logo URL, the row shows the logo and the bare name. Without one, the number leads both as
 * the leading text and in front of the name, separated by two spaces.
 */
@Composable
private fun ChannelRow(
    number: Int,
    channel: CanonicalChannelEntity,
    logoUrl: String? = null,
    onClick: () -> Unit
) {
    val cleanName = cleanChannelName(channel.displayName)
    SidebarItem(
        text = if (logoUrl != null) cleanName else "$number  $cleanName",
        selected = false,
        onClick = onClick,
        leading = {
            if (logoUrl != null) {
                Logo(logoUrl, cleanName)
            } else {
                Text(number.toString(), color = AppColors.textSecondary)
            }
        }
    )
}

// A side-list entry: the leading logo or number, then the text.
@Composable
private fun SidebarItem(text: String, selected: Boolean, onClick: () -> Unit, leading: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        leading()
        FocusButton(text, onClick, selected = selected, alignStart = true)
    }
}

/**
 * A 32 dp white tile with rounded corners. It shows the image when the URL is not blank, else the
 * title's first character in upper case, so "news" shows "N".
 */
@Composable
private fun Logo(url: String?, title: String) {
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        if (!url.isNullOrBlank()) {
            AsyncImage(url, title, modifier = Modifier.fillMaxSize(), alignment = Alignment.Center)
        } else {
            Text(title.take(1).uppercase(), maxLines = 1)
        }
    }
}

/**
 * Older row: strips a few fixed tags from the name and shows the number padded to three digits, so
 * 7 reads "007".
 */
@Composable
private fun ChannelRowOld(number: Int, channel: CanonicalChannelEntity, onClick: () -> Unit) {
    val cleanName = channel.displayName.replace("\uD83C\uDDE7\uD83C\uDDF7", "").replace("(br)", "").replace("[br]", "").replace("BR", "").replace("br", "").replace("  ", " ").trim()
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(number.toString().padStart(3, '0'), color = AppColors.textMuted, modifier = Modifier.width(42.dp))
        Text(cleanName, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Removes each listed token from the name, in list order, then replaces double spaces with single
 * ones and trims. Example: "Canal |Reboot| HD" loses "|Reboot|", giving "Canal  HD", and then
 * "Canal HD". Longer pipe tokens such as ">||>" and "||" come before "|", so they are removed
 * whole.
 */
private fun cleanChannelName(raw: String): String {
    val replacements = listOf(
        "\uD83C\uDDE7\uD83C\uDDF7",
        "\uD83C\uDDE6\uD83C\uDDFA",
        "\uD83C\uDDFA\uD83C\uDDF8",
        "\uD83C\uDDE6\uD83C\uDDF1",
        "\uD83C\uDDE6\uD83C\uDDF2",
        "\uD83C\uDDE9\uD83C\uDDF4",
        "\uD83C\uDDE7\uD83C\uDDEC",
        "\uD83C\uDDE8\uD83C\uDDFF",
        "\uD83C\uDDEC\uD83C\uDDF7",
        "\uD83C\uDDEE\uD83C\uDDF9",
        "\uD83E\uDDBE",
        "\uD83C\uDFF4",
        "\uD83C\uDFF4\u200C\u2620\uFE0F",
        "(Direto dos Estudios)",
        "(fora do ar)",
        "(Fora do ar)",
        "|Reboot|",
        "|REBOOT|",
        "|Redirecionado|",
        "|REDIRECIONADO|",
        "Amazon\"",
        "\"Movistar",
        "Movistar",
        "MOVISTAR",
        ">||>",
        "||",
        ">>>",
        "\"",
        "|",
        "≡",
        "╠",
        "[BR]",
        "(BR)",
        "(br)",
        "[br]",
        "|br|",
        "BR /",
        "Brazil",
        "BRAZIL"
    )
    // Each replacement works on the result of the one before, so the list order decides which
    // token matches first.
    var cleaned = raw
    replacements.forEach { item ->
        cleaned = cleaned.replace(item, "")
    }
    return cleaned.replace("  ", " ").trim()
}

/**
 * Channel menu over the player for one logical channel. It loads the channel's variants, keeps the
 * enabled ones, and lets the user narrow them by region before choosing one or going back to
 * automatic choice. The region choice and the focus requester reset when the channel id changes.
 */
@Composable
private fun BoxScope.ChannelSelectionMenu(
    vm: AppViewModel,
    channelId: String?,
    currentVariantId: Long?,
    onAuto: () -> Unit,
    onVariant: (Long) -> Unit,
    onClose: () -> Unit,
) {
    // The variant flow is rebuilt only for a new channel id; until it emits, the list is empty.
    val variantFlow = remember(channelId) { vm.container.library.variants(channelId) }
    val variants = variantFlow.collectAsState(initial = emptyList()).value
    val initialFocus = remember(channelId) { FocusRequester() }
    var selectedRegion by remember(channelId) { mutableStateOf<String?>(null) }
    val enabledVariants = remember(variants) {
        variants.filter(ChannelVariantEntity::isEnabled)
    }
    // Regions are the distinct non-blank region names of the enabled variants, sorted. Variants
    // without a region appear only under "Todas".
    val regions = remember(enabledVariants) {
        enabledVariants.mapNotNull { variant ->
            variant.region?.takeIf(String::isNotBlank)
        }.distinct().sorted()
    }
    // A null region shows every enabled variant.
    val visibleVariants = remember(enabledVariants, selectedRegion) {
        selectedRegion?.let { region ->
            enabledVariants.filter { variant -> variant.region == region }
        } ?: enabledVariants
    }

    LaunchedEffect(channelId) {
        // Wait one frame so the panel is laid out before taking focus.
        withFrameNanos {}
        initialFocus.requestFocus()
    }

    Surface(
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .fillMaxHeight()
            .width(560.dp)
            .padding(22.dp)
            .focusGroup(),
        shape = MaterialTheme.shapes.large,
        color = Color.Black.copy(alpha = .93f)
    ) {
        ChannelSelectionMenuContent(
            onAuto = onAuto,
            initialFocus = initialFocus,
            regions = regions,
            selectedRegion = selectedRegion,
            variants = visibleVariants,
            currentVariantId = currentVariantId,
            onSelectRegion = { selectedRegion = it },
            onVariant = onVariant,
            onClose = onClose
        )
    }
}

// Channel selection menu: a column with a title, a close button, region chips and the
// variant list.
@Composable
fun ChannelSelectionMenu(
    channel: CanonicalChannelEntity?,
    variants: List<ChannelVariantEntity>,
    selectedId: Long?,
    onAuto: () -> Unit,
    onClose: () -> Unit,
    onVariant: (ChannelVariantEntity) -> Unit
) {
    // Focus moves to "Automático" whenever the variants or the selected id change, as long as the
    // list is not empty.
    val requester = remember { FocusRequester() }
    LaunchedEffect(variants, selectedId) { if (variants.isNotEmpty()) runCatching { requester.requestFocus() } }
    // Regions come from displayRegion with its "-" placeholder left out, so variants without a
    // region appear only under "Todas".
    val regions = remember(variants) {
        variants.map { it.displayRegion() }.filter { it != "-" }.distinct().sorted()
    }
    val selectedRegion = remember(channel?.id) { mutableStateOf<String?>(null) }
    // The region filter compares displayRegion values, so "-" never matches a chip.
    val visibleVariants = selectedRegion.value?.let { region -> variants.filter { it.displayRegion() == region } } ?: variants
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Panel(Modifier.fillMaxWidth(0.84f).fillMaxHeight(0.88f)) {
        // Variant ids from the shared content are mapped back to their entity; an id not in
        // variants is ignored.
        ChannelSelectionMenuContent(onAuto, requester, regions, selectedRegion.value, visibleVariants, selectedId, { selectedRegion.value = it }, { id -> variants.firstOrNull { it.id == id }?.let(onVariant) }, onClose)
    } }
}

// The channel menu's body: "Automático", the region chips and the variants of the chosen region.
@Composable
private fun ChannelSelectionMenuContent(onAuto: () -> Unit, initialFocus: FocusRequester, regions: List<String>, selectedRegion: String?, variants: List<ChannelVariantEntity>, currentVariantId: Long?, onSelectRegion: (String?) -> Unit, onVariant: (Long) -> Unit, onClose: () -> Unit) {
        // Shared body of both channel menus; the caller's panel supplies the frame.
        Column(Modifier.padding(18.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text("Canal", style = MaterialTheme.typography.headlineSmall); Spacer(Modifier.weight(1f)); FocusButton("Fechar", onClose) }
            Text("Escolha a região e a variante que deseja assistir.", color = AppColors.textSecondary, modifier = Modifier.padding(top = 4.dp, bottom = 12.dp))
            FocusButton("Automático · usar preferências", onAuto, modifier = Modifier.fillMaxWidth().focusRequester(initialFocus))
            // With no regions, the chip row and its label are left out.
            if (regions.isNotEmpty()) {
                Text("Região", color = AppColors.textSecondary, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    item { FocusButton("Todas", { onSelectRegion(null) }, selected = selectedRegion == null) }
                    items(regions, key = { it }) { region -> FocusButton(region, { onSelectRegion(region) }, selected = selectedRegion == region) }
                }
            }
            Text("Variações", color = AppColors.textSecondary, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
            // The variant list takes the remaining height and is keyed by variant id.
            if (variants.isEmpty()) Text("Nenhuma variação disponível.", color = AppColors.textSecondary) else LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) { items(variants.size, key = { variants[it].id }) { index ->
                VariantItems(variants, currentVariantId, onVariant)(this, index)
            } }
        }
}

// The region a variant is offered under; "-" when it has none.
private fun ChannelVariantEntity.displayRegion(): String = region?.takeIf { it.isNotBlank() } ?: "-"

/**
 * The lazy-list key of a guide row is the channel id.
 */
private fun channelItemKey(channel: CanonicalChannelEntity): Any = channel.id

// Guide screen: lists the channels of the "Minha TV" category under a header with the
// current time, or an empty message when there are none to show.
@Composable
fun GuideScreen(model: AppViewModel, controller: NavHostController) {
    // Only the My TV channels are read, so the guide never lists channels from other categories.
    val channels by model.myTvChannels.collectAsStateWithLifecycle()
    val categories by model.customCategories.collectAsStateWithLifecycle()
    val customizations by model.channelCustomizations.collectAsStateWithLifecycle()
    val technical by model.technical.collectAsStateWithLifecycle()
    val blockedLiveIds by model.blockedLiveChannels.collectAsStateWithLifecycle()
    val blockedCategoryIds by model.blockedCustomCategories.collectAsStateWithLifecycle()
    val myTv = remember(categories) { categories.firstOrNull { it.id.endsWith(":my-tv") } }
    val sourceKey = myTv?.let { "custom:${it.id}" }
    val hiddenBlockedChannelIds = remember(blockedLiveIds, technical.hideBlockedContent) {
        if (technical.hideBlockedContent && model.container.pinManager.hasPin()) blockedLiveIds.toSet() else emptySet()
    }
    // True only when hiding is on, a PIN exists and the My TV category itself is blocked.
    val categoryBlocked = remember(myTv?.id, blockedCategoryIds, technical.hideBlockedContent) {
        technical.hideBlockedContent && model.container.pinManager.hasPin() && myTv != null && myTv.id in blockedCategoryIds
    }
    val filteredChannels = remember(channels, customizations, sourceKey, hiddenBlockedChannelIds, categoryBlocked) {
        // Empty when there is no My TV category, when it is hidden, or when it is blocked and
        // hidden. Otherwise channels hidden by customization or blocked are removed.
        if (sourceKey == null || myTv?.hidden == true || categoryBlocked) emptyList() else {
            channels.filter { channel -> customizations.firstOrNull { it.logicalChannelId == channel.id }?.hidden != true && channel.id !in hiddenBlockedChannelIds }
        }
    }
    Column(Modifier.fillMaxSize()) {
        MainNav(controller, "live")
        Row(Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) { TvPageHeader("Guia de programação", "Somente os canais da categoria Minha TV.")
            // The clock is formatted when the screen composes, so it changes only on
            // recomposition.
            Spacer(Modifier.weight(1f)); Text(SimpleDateFormat("HH:mm").format(Date()), color = AppColors.primary, style = MaterialTheme.typography.headlineMedium) }
        if (filteredChannels.isEmpty()) EmptyState("Minha TV está vazia", "Atualize a grade ou adicione canais à categoria Minha TV.") else {
            val customizationMap = remember(customizations) { customizations.associateBy { it.logicalChannelId } }
            LazyColumn(contentPadding = PaddingValues(28.dp, 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // sourceKey is non-null here: a null sourceKey already empties the list, and this
                // branch runs only when the list has items.
                items(filteredChannels.size, key = { channelItemKey(filteredChannels[it]) }) { index ->
                    GuideItemContent(filteredChannels, customizationMap, model, controller, sourceKey!!)(this, index)
                }
            }
        }
    }
}

/**
 * One channel row: a play tile, then up to 24 programmes from the channel's EPG flow. Clicking a
 * programme opens a dialog with its times and description, and its "Assistir" button plays the
 * channel.
 */
@Composable
private fun GuideRow(model: AppViewModel, channel: CanonicalChannelEntity, title: String, logoUrl: String, onPlay: () -> Unit) {
    // The EPG flow is recreated only when the channel changes.
    val programs = remember(channel.id) { model.container.library.epg(channel.id) }.collectAsState(emptyList())
    val selectedProgram = remember { mutableStateOf<EpgProgramEntity?>(null) }
    val formatter = remember { SimpleDateFormat("HH:mm") }
    // Read once per composition; it decides which card is drawn as airing now.
    val now = System.currentTimeMillis()
    TvPanel(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth().heightIn(min = 88.dp), verticalAlignment = Alignment.CenterVertically) {
            TvListItem(
                title = title,
                subtitle = "Assistir canal",
                imageUrl = logoUrl,
                onClick = onPlay,
                modifier = Modifier.width(270.dp),
                height = 68.dp,
                imageAspectRatio = 1f,
                fitImage = true,
            )
            Spacer(Modifier.width(12.dp))
            if (programs.value.isEmpty()) {
                Text("Sem programação", color = AppColors.textSecondary)
            } else {
                LazyRow(contentPadding = PaddingValues(end = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A programme whose end is not after its start is treated as 30 minutes long.
                    // The card that contains now is drawn wider, 250 dp against 210.
                    items(programs.value.take(24), key = { it.id }) { program ->
                        val end = program.endUtcMillis.takeIf { it > program.startUtcMillis } ?: (program.startUtcMillis + 30 * 60_000L)
                        TvCard(
                            title = program.title,
                            subtitle = "${formatter.format(Date(program.startUtcMillis))} | ${formatter.format(Date(end))}",
                            modifier = Modifier.width(if (now in program.startUtcMillis until end) 250.dp else 210.dp),
                            height = 84.dp,
                            onClick = { selectedProgram.value = program },
                        )
                    }
                }
            }
        }
    }
    selectedProgram.value?.let { program ->
        AlertDialog(
            onDismissRequest = { selectedProgram.value = null },
            title = { Text(program.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // This uses the same 30-minute fallback as the cards when the end is missing, so
                    // the dialog shows the same time range. For example, a start of 20:00 shows
                    // 20:00 | 20:30.
                    val end = program.endUtcMillis.takeIf { it > program.startUtcMillis } ?: (program.startUtcMillis + 30 * 60_000L)
                    Text("${formatter.format(Date(program.startUtcMillis))} | ${formatter.format(Date(end))}", color = AppColors.textSecondary, style = MaterialTheme.typography.labelMedium)
                    // A blank description is replaced by a fixed message, cut to five lines.
                    Text(program.description.ifBlank { "Sem descricao disponivel." }, maxLines = 5, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                }
            },
            confirmButton = {
                TvButton(text = "Assistir", onClick = {
                    selectedProgram.value = null
                    onPlay()
                })
            },
            dismissButton = { TvButton(text = "Fechar", onClick = { selectedProgram.value = null }) },
        )
    }
}

// Rethrows the given throwable unchanged.
private fun <T : Throwable> rethrow(t: Throwable): Nothing = throw t

// Sort key: the user's custom sort order for this category, or 0 when it has no customization.
private fun RawLiveCategoryEntity.sortOrderOf(state: State<List<CategoryCustomizationEntity>>): Int =
    state.value.firstOrNull { it.rawCategoryId == categoryId }?.sortOrder ?: 0

// Sort key: the user's custom name for this category, falling back to its original name.
private fun RawLiveCategoryEntity.displayNameOf(state: State<List<CategoryCustomizationEntity>>): String =
    state.value.firstOrNull { it.rawCategoryId == categoryId }?.customName ?: name

/**
 * Closes the category panel and sets the second flag. Callers pass either the channel list's
 * visibility or a pending-list-focus flag as that flag.
 */
private fun closeCategoriesToList(
    categoriesOpen: MutableState<Boolean>,
    listVisible: MutableState<Boolean>
) {
    categoriesOpen.value = false
    listVisible.value = true
}

/**
 * Stores the chosen key, sets categoryFilter to null and closes the panel. Callers pass different
 * states as categoryFilter: CategoryFocusPanel passes its label, while SelectCategoryAction and
 * LiveCategorySelector pass the focused channel id, so choosing a category also clears the focused
 * channel.
 */
private fun <T> selectCategory(
    selectedCategory: MutableState<T>,
    categoryFilter: MutableState<String?>,
    categoriesOpen: MutableState<Boolean>,
    listVisible: MutableState<Boolean>,
    category: T
) {
    selectedCategory.value = category
    categoryFilter.value = null
    closeCategoriesToList(categoriesOpen, listVisible)
}

// Back press: closes the category panel first, then the focused overlay; otherwise a second
// press within two seconds finishes the activity.
private fun onBackPressed(
    context: Context,
    categoriesOpen: MutableState<Boolean>,
    listVisible: MutableState<Boolean>,
    focusRequested: MutableState<Boolean>,
    requester: FocusRequester,
    lastBackPress: MutableLongState
) {
    // Uses the wall clock and finish(), where LiveScreen's own handler uses elapsedRealtime and
    // finishAffinity().
    when {
        categoriesOpen.value -> closeCategoriesToList(categoriesOpen, listVisible)
        // Second stage: clears the flag and moves focus to requester, ignoring a requester that
        // cannot take focus.
        focusRequested.value -> {
            focusRequested.value = false
            runCatching { requester.requestFocus() }
        }
        else -> {
            // Example: presses 1.5 s apart finish the activity, while presses 3 s apart show the
            // toast again.
            val now = System.currentTimeMillis()
            if (now - lastBackPress.longValue <= 2_000L) {
                (context as? Activity)?.finish()
            } else {
                lastBackPress.longValue = now
                Toast.makeText(context, "Pressione Voltar novamente para sair", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

private fun dismissFocusRequest(focusRequested: MutableState<Boolean>) {
    focusRequested.value = false
}

// Time range and description of the program selected in a guide row.
@Composable
private fun guideRowSchedule(timeFormat: SimpleDateFormat, program: EpgProgramEntity) {
    // Start and end times joined by a dash, in the primary colour, above the description.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "${timeFormat.format(Date(program.startUtcMillis))}–${timeFormat.format(Date(program.endUtcMillis))}",
            color = AppColors.primary,
        )
        Spacer(Modifier.height(8.dp))
        // A null or blank description falls back to a fixed message.
        Text(text = program.description?.takeIf { it.isNotBlank() } ?: "Sem descrição disponível.")
    }
}

// Clears the selected program before opening the channel.
@Composable
private fun guideRowWatchButton(onClick: () -> Unit, selectedProgram: MutableState<EpgProgramEntity?>) {
    // Remembered on onClick, so a new callback replaces the lambda while the same state holder is
    // kept.
    val onWatch = remember(onClick) {
        {
            selectedProgram.value = null
            onClick()
        }
    }
    FocusButton("Assistir canal", onWatch)
}

@Composable
private fun guideRowCloseButton(selectedProgram: MutableState<EpgProgramEntity?>) {
    // Remembered with no key, so the lambda keeps the first state holder it was given.
    val onClose = remember { { selectedProgram.value = null } }
    FocusButton("Fechar", onClose)
}

// Releases the player when the live player screen leaves the composition.
private fun DisposableEffectScope.livePlayerDispose(controller: SmartPlayerController): DisposableEffectResult =
    onDispose { controller.release() }

/**
 * Progress divided by duration as a float: 30 of 60 gives 0.5.
 */
private fun playerOverlayRatio(progress: Long, duration: Long): Float = progress.toFloat() / duration

/**
 * Item content for a custom category row, written against the item lambda's composer-level form.
 * It records in the changed flags whether item and index changed, and skips the whole group when
 * both are unchanged and skipping is allowed. Otherwise it builds the row with three remembered
 * actions.
 */
@OptIn(InternalComposeApi::class)
class CustomCategoryItemContent(
    private val items: List<*>,
    private val nav: NavHostController,
    private val categoryFocusRequester: FocusRequester,
    private val categoryState: MutableState<String>,
    private val focusedChannelIdState: MutableState<String?>,
    private val showCategoriesState: MutableState<Boolean>,
    private val pendingListFocusState: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        composer: Composer,
        changed1: Int
    ) {
      var changed1 = changed1
       sourceInformation(
          composer,
          "CN(it)178@8834L22:LazyDsl.kt#428nma"
       )
       // Bits 0x4 and 0x2 mark item as changed or unchanged, and 0x20 and 0x10 do the same for
       // index. Bits the caller already set are kept.
       if (changed1 and 0x6 == 0) {
          changed1 = changed1 or if (composer.changed(item)) 0x4 else 0x2
       }
       if (changed1 and 0x30 == 0) {
          changed1 = changed1 or if (composer.changed(index)) 0x20 else 0x10
       }
       // Runs the body unless the bits say that item and index are both unchanged.
       if (!composer.shouldExecute(changed1 and 0x93 != 0x92, changed1 and 1)) {
          composer.skipToGroupEnd()
       } else {
          if (isTraceInProgress()) {
             traceEventStart(
                802480018,
                changed1,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
             )
          }
          // items is untyped, so each element is cast to CustomCategoryEntity; any other element
          // type fails here.
          val c = items[index] as CustomCategoryEntity
          composer.startReplaceGroup(2060550389)
          sourceInformation(
             composer,
             "CN(c)*272@14768L23,273@14833L55,277@15196L27,270@14663L654:LiveScreens.kt#khgmzq"
          )
       // The row's selection key; the row counts as selected while the category state equals it.
       val key = "custom:${c.id}"
       val name = c.name
       // Selection action, recreated only when the category key changes
       sourceInformationMarkerStart(composer, -1318999272, "CC(remember):LiveScreens.kt#9igjgp")
       // Remembered values are read in call order, so the three remember blocks must keep their
       // order between compositions.
       val keyChanged = composer.changed(key)
       var selectValue = composer.rememberedValue()
       if (keyChanged || selectValue === Composer.Empty) {
          selectValue = SelectCategoryAction(key, categoryState, focusedChannelIdState, showCategoriesState, pendingListFocusState)
          composer.updateRememberedValue(selectValue)
       }
       @Suppress("UNCHECKED_CAST")
       val onSelect = selectValue as () -> Unit
       sourceInformationMarkerEnd(composer)
       // Editor action, recreated when the controller or the category changes
       sourceInformationMarkerStart(composer, -1318997160, "CC(remember):LiveScreens.kt#9igjgp")
       // changedInstance compares the controller by identity, and changed compares the category by
       // equals.
       val editChanged = composer.changedInstance(nav) or composer.changed(c)
       var editValue = composer.rememberedValue()
       if (editChanged || editValue === Composer.Empty) {
          editValue = CustomCategoryEditorAction(nav, c)
          composer.updateRememberedValue(editValue)
       }
       @Suppress("UNCHECKED_CAST")
       val onEdit = editValue as () -> Unit
       sourceInformationMarkerEnd(composer)
       // Selected and focus-requester holder are both decided by comparing the category state with
       // this row's key.
       val isFocused = getCategory(categoryState) == key
       val focusRequester = if (getCategory(categoryState) == key) categoryFocusRequester else null
       sourceInformationMarkerStart(composer, -1318985572, "CC(remember):LiveScreens.kt#9igjgp")
       var rightValue = composer.rememberedValue()
       // The close action is created once and kept for the item's life, whatever state holders
       // arrive later.
       if (rightValue === Composer.Empty) {
          rightValue = CloseCategoriesAction(showCategoriesState, pendingListFocusState)
          composer.updateRememberedValue(rightValue)
       }
       @Suppress("UNCHECKED_CAST")
       val onRight = rightValue as () -> Unit
       sourceInformationMarkerEnd(composer)
       // The button is a composable call, run here through the composer like the lambdas of the item contents.
       val row: @Composable () -> Unit = {
       FocusLongButton(
          text = name,
          isFocused = isFocused,
          onClick = onSelect,
          modifier = Modifier.fillMaxWidth(),
          focusRequester = focusRequester,
          onRight = onRight,
          onEdit = onEdit,
       )
       }
       // The row lambda is called with the current composer and changed flags of 0.
       @Suppress("UNCHECKED_CAST")
       (row as Function2<Composer, Int, Unit>).invoke(composer, 0)
          composer.endReplaceGroup()
          if (isTraceInProgress()) {
             traceEventEnd()
          }
       }
    }
}

/**
 * Sets the category state to the key, clears the focused channel id, closes the panel and sets
 * pending list focus, by passing those states to selectCategory in that order.
 */
class SelectCategoryAction(
    private val key: String,
    private val categoryState: MutableState<String>,
    private val focusedChannelIdState: MutableState<String?>,
    private val showCategoriesState: MutableState<Boolean>,
    private val pendingListFocusState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectCategory(categoryState, focusedChannelIdState, showCategoriesState, pendingListFocusState, key)
    }
}

/**
 * Opens the category editor for this custom category.
 */
class CustomCategoryEditorAction(
    private val nav: NavHostController,
    private val c: CustomCategoryEntity
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.categoryEditor("custom", c.id))
    }
}

/**
 * Closes the panel and sets pending list focus through closeCategoriesToList.
 */
class CloseCategoriesAction(
    private val showCategoriesState: MutableState<Boolean>,
    private val pendingListFocusState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        closeCategoriesToList(showCategoriesState, pendingListFocusState)
    }
}

/**
 * Item content for a server category row. The label is the custom name or the server name. The row
 * is selected while the category key matches "server:<id>", and Left closes the panel with pending
 * list focus.
 */
private class LiveCategoryItem(
    private val items: List<RawLiveCategoryEntity>,
    private val nav: NavHostController,
    private val categoryFocusRequester: FocusRequester,
    private val categoryCustomizations: State<List<CategoryCustomizationEntity>>,
    private val category: MutableState<String?>,
    private val focusedChannelId: MutableState<String?>,
    private val showCategories: MutableState<Boolean>,
    private val pendingListFocus: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entity = items[index]
        // Selection key of a category that comes from the server
        val key = "server:${entity.categoryId}"
        // Looked up on every composition of the row from the current customization list.
        val custom = categoryCustomizations.value.firstOrNull { it.rawCategoryId == entity.categoryId }
        val label = custom?.customName ?: entity.name
        // Remembered on the key only, so the click keeps the state holders it captured first.
        val onClick = remember(key) { LiveCategorySelector(key, category, focusedChannelId, showCategories, pendingListFocus) }
        val onLongClick = remember(nav, entity) { ServerCategoryEditorAction(nav, entity) }
        FocusLongButton(
            text = label,
            onClick = onClick,
            onLongClick = onLongClick,
            modifier = Modifier.fillMaxWidth(),
            selected = category.value == key,
            focusRequester = if (category.value == key) categoryFocusRequester else null,
            onDirectionLeft = remember { CloseCategoriesAction(showCategories, pendingListFocus) },
            singleLine = true,
        )
    }
}

// Selects the category with the captured key in the live channel list.
internal class LiveCategorySelector(
    private val key: String,
    private val category: MutableState<String?>,
    private val focusedChannelId: MutableState<String?>,
    private val showCategories: MutableState<Boolean>,
    private val pendingListFocus: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = selectCategory(category, focusedChannelId, showCategories, pendingListFocus, key)
}

/**
 * Item content for a live channel row that uses the channel's customization for name, logo and
 * number. The row whose id equals returnChannelId takes the list requester, so focus can come back
 * to it.
 */
private class LiveChannelItem(
    private val items: List<CanonicalChannelEntity>,
    private val customById: Map<String, ChannelCustomizationEntity>,
    private val vm: AppViewModel,
    private val returnChannelId: String?,
    private val listFocusRequester: FocusRequester,
    private val nav: NavHostController,
    private val category: MutableState<String?>,
    private val focusedChannelId: MutableState<String?>,
    private val listFocused: MutableState<Boolean>,
    private val showCategories: MutableState<Boolean>,
    private val pendingListFocus: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val channel = items[index]
        val custom = customById[channel.id]
        // Every branch gives the custom number, else the channel's own number.
        val customNumber = category.value?.let { key ->
            if (key.endsWith(":my-tv")) custom?.customNumber ?: channel.channelNumber else custom?.customNumber ?: channel.channelNumber
        } ?: (custom?.customNumber ?: channel.channelNumber)
        LiveChannelListRow(
            vm = vm,
            channel = channel,
            title = custom?.customName ?: channel.displayName,
            logoUrl = custom?.customLogoUrl ?: channel.logoUrl,
            channelNumber = customNumber,
            focusRequester = if (channel.id == returnChannelId) listFocusRequester else null,
            onFocused = remember(channel) { FocusChannelAction(channel, focusedChannelId, listFocused) },
            onLeft = remember { LeaveListAction(listFocused, showCategories, pendingListFocus) },
            onClick = remember(nav, channel) {
                // Opens the player with this channel and the current category key.
                OpenPlayerAction(nav, channel, category)
            },
            onLongClick = remember(nav, channel) { OpenChannelEditorAction(nav, channel) },
        )
    }
}

/**
 * Records the focused channel id and marks the list as focused.
 */
class FocusChannelAction(
    private val c: CanonicalChannelEntity,
    private val focusedChannelIdState: MutableState<String?>,
    private val listFocusedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setFocusedChannelId(focusedChannelIdState, c.id)
        setListFocused(listFocusedState, true)
    }
}

private fun <T> getCategory(state: MutableState<T>): T = state.value

private fun setFocusedChannelId(state: MutableState<String?>, value: String?) { state.value = value }

private fun setListFocused(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setShowCategories(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setPendingListFocus(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Marks the list unfocused, opens the category panel and drops any pending list focus.
 */
class LeaveListAction(
    private val listFocusedState: MutableState<Boolean>,
    private val showCategoriesState: MutableState<Boolean>,
    private val pendingListFocusState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setListFocused(listFocusedState, false)
        setShowCategories(showCategoriesState, true)
        setPendingListFocus(pendingListFocusState, false)
    }
}

/**
 * Navigates to the player with the channel id and the current category key.
 */
class OpenPlayerAction(
    private val nav: NavHostController,
    private val c: CanonicalChannelEntity,
    private val categoryState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.player(c.id, getCategory(categoryState)))
    }
}

/**
 * Opens the category editor for this server category by its raw id.
 */
class ServerCategoryEditorAction(
    private val nav: NavHostController,
    private val c: RawLiveCategoryEntity
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.categoryEditor("server", c.categoryId))
    }
}

// Remote-control key handler of the live player screen.
internal class LivePlayerKeyHandler(
    private val modalOpen: Boolean,
    private val nav: NavHostController,
    private val qualityMenu: MutableState<Boolean>,
    private val overlay: MutableState<Boolean>,
    private val overlayTick: MutableIntState,
    private val advancedMenu: MutableState<Boolean>,
    private val okStage: MutableIntState,
    private val channelMenu: MutableState<Boolean>,
    private val miniGuide: MutableState<Boolean>,
    private val playerCategories: MutableState<Boolean>,
    private val channelId: String,
    private val zappable: List<CanonicalChannelEntity>,
    private val state: State<SmartPlayerState>,
    private val technical: State<TechnicalSettings>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val activeCategoryKey: MutableState<String>,
    private val unlockedBlocks: SnapshotStateList<String>,
    private val pendingAction: MutableState<PendingLiveAction?>,
    private val pendingBlocks: MutableState<List<String>>,
    private val pin: MutableState<String>,
    private val pinError: MutableState<Boolean>,
    private val pinDialog: MutableState<Boolean>,
    private val controller: SmartPlayerController
) : (KeyEvent) -> Boolean {
    /**
     * Handles key-down only. modalOpen is a plain value fixed when the handler is built, so a new
     * handler is needed to see a change. Unlike the screen's inline handler, Left opens the mini
     * guide and Right navigates to the guide route.
     */
    override fun invoke(ev: KeyEvent): Boolean {
        if (ev.type != KeyEventType.KeyDown) return false
        val k = ev.key

        // While a modal is open, only Menu (quality menu) and Info (advanced menu) are handled here:
        // they close their open menu and show the overlay again.
        if (modalOpen) {
            // Menu and Info act only when they close their own menu; any other key, or these with
            // a different menu open, returns false.
            when (k) {
                Key.Menu -> if (qualityMenu.value) { qualityMenu.value = false; overlay.value = true; overlayTick.intValue++; return true }
                Key.Info -> if (advancedMenu.value) { advancedMenu.value = false; overlay.value = true; overlayTick.intValue++; return true }
            }
            return false
        }

        // OK / Enter: the first press shows the overlay, the second opens the channel menu.
        when (k) {
            // OK is handled before the other keys so that it can advance the cycle instead of
            // resetting it.
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                if (okStage.intValue == 0) {
                    // 1st press — show the overlay, advance to the next stage.
                    overlay.value = true; overlayTick.intValue++; okStage.intValue = 1
                } else {
                    // 2nd press — open the channel menu and close the other panels (cycle restarts).
                    channelMenu.value = true; miniGuide.value = false; playerCategories.value = false
                    qualityMenu.value = false; advancedMenu.value = false; okStage.intValue = 0
                }
                return true
            }
        }
        // The other handled keys restart the OK cycle.
        when (k) {
            // Up zaps +1 and Down −1 through the PIN gate. Both also reset the OK cycle and bump
            // the overlay timer.
            Key.DirectionUp, Key.ChannelUp -> { okStage.intValue = 0; overlay.value = true; overlayTick.intValue++; zapLiveChannel(channelId, zappable, state, technical, scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, controller, 1) }
            Key.DirectionDown, Key.ChannelDown -> { okStage.intValue = 0; overlay.value = true; overlayTick.intValue++; zapLiveChannel(channelId, zappable, state, technical, scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError, pinDialog, controller, -1) }
            // Left opens the mini guide and closes the drawer and both menus.
            Key.DirectionLeft -> { okStage.intValue = 0; overlay.value = true; overlayTick.intValue++; miniGuide.value = true; playerCategories.value = false; qualityMenu.value = false; advancedMenu.value = false }
            // Right leaves for the guide route without touching the overlay.
            Key.DirectionRight -> { okStage.intValue = 0; nav.navigate("guide") }
            Key.Menu -> { okStage.intValue = 0; overlay.value = true; overlayTick.intValue++; miniGuide.value = false; playerCategories.value = false; advancedMenu.value = false; qualityMenu.value = true }
            Key.Info -> { okStage.intValue = 0; overlay.value = true; overlayTick.intValue++; miniGuide.value = false; playerCategories.value = false; qualityMenu.value = false; advancedMenu.value = true }
            else -> return false
        }
        return true
    }
}

// Stops playback when the effect leaves the composition.
class ControllerDisposer(
    private val controller: SmartPlayerController
) : DisposableEffectResult {
    /**
     * Calls stopPlayback on the controller, not release.
     */
    override fun dispose() {
        controller.stopPlayback()
    }
}

/**
 * Item-content form of miniGuideItems: the same row, with entryFocus on the row at targetIndex.
 */
private class MiniGuideItem(
    private val items: List<CanonicalChannelEntity>,
    private val vm: AppViewModel,
    private val currentId: String?,
    private val onSelect: (String) -> Unit,
    private val onCategories: () -> Unit,
    private val targetIndex: Int,
    private val entryFocus: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val channel = items[index]
        MiniGuideRow(
            model = vm,
            entity = channel,
            isCurrent = currentId == channel.id,
            onSelect = onSelect,
            onLeft = onCategories,
            modifier = if (index == targetIndex) Modifier.focusRequester(entryFocus) else Modifier,
        )
    }
}

/**
 * A programme button showing its time range and title. The programme on air at now is shown
 * selected, and a click stores it in selectedProgram.
 */
class ProgramItems(
    val programs: List<EpgProgramEntity>,
    val now: Long,
    val timeFormat: SimpleDateFormat,
    val selectedProgram: MutableState<EpgProgramEntity?>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ): Unit {
        val program = programs[index]
        // A program is on air when start <= now < end.
        val active = now in program.startUtcMillis until program.endUtcMillis
        FocusButton(
            text = timeFormat.format(Date(program.startUtcMillis)) + "–" + timeFormat.format(Date(program.endUtcMillis)) + " · " + program.title,
            onClick = { selectedProgram.value = program },
            modifier = Modifier.width(300.dp),
            selected = active,
            enabled = true,
        )
    }
}

/**
 * A region chip that stores its region on click and is shown selected while it equals the stored
 * region.
 */
class RegionItems(
    val regions: List<String>,
    val selectedRegion: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ): Unit {
        val region = regions[index]
        FocusButton(
            text = region,
            onClick = { selectedRegion.value = region },
            selected = region == selectedRegion.value,
        )
    }
}

/**
 * A variant button. The playing variant gets a "▶ " prefix and shows as selected, and a click
 * passes the variant's id to onVariant.
 */
class VariantItems(
    val variants: List<ChannelVariantEntity>,
    val currentVariantId: Long?,
    val onVariant: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ): Unit {
        val variant = variants[index]
        val isCurrent = currentVariantId == variant.id
        // A variant with no region reads "Nacional/indefinida"; an empty string is shown as it is.
        val region = variant.region ?: "Nacional/indefinida"
        val prefix = if (isCurrent) "▶ " else ""
        // Text layout: region · resolution class · codec on the first line, and the source name on
        // the second.
        FocusButton(
            text = prefix + region + " · " + variant.resolutionClass + " · " + variant.codec + "\n" + variant.sourceName,
            onClick = { onVariant(variant.id) },
            modifier = Modifier.fillMaxWidth(),
            selected = isCurrent,
        )
    }
}

/**
 * Adapter that forwards the item lambda's composer-level call to the region chip content below.
 */
private class ChannelRegionItemContent(
    private val items: List<String>,
    private val regionState: MutableState<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // The Compose plugin compiles this lambda to (LazyItemScope, Int, Composer, Int) -> Unit.
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
  val r = items[index]

  FocusButton(
    text = r,
    onClick = { regionState.value = r },
    selected = regionState.value == r,
  )
}

    @Suppress("UNCHECKED_CAST")
    override fun invoke(
	scope: LazyItemScope,
	index: Int,
	composer: Composer,
	changed: Int,
    ) { (content as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(scope, index, composer, changed) }
}

/**
 * Adapter that forwards the item lambda's composer-level call to the quality button content below,
 * which shows UHD4K as "4K".
 */
private class ChannelQualityItemContent(
    private val items: List<QualityPreference>,
    private val qualityState: MutableState<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // The Compose plugin compiles this lambda to (LazyItemScope, Int, Composer, Int) -> Unit.
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
  val q = items[index]

  FocusButton(
    text = if (q == QualityPreference.UHD4K) "4K" else q.name,
    onClick = { qualityState.value = q.name },
    selected = qualityState.value == q.name,
  )
}

    @Suppress("UNCHECKED_CAST")
    override fun invoke(
	scope: LazyItemScope,
	index: Int,
	composer: Composer,
	changed: Int,
    ) { (content as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(scope, index, composer, changed) }
}

// Content of one guide row: applies the channel's custom name and logo, if any.
class GuideItemContent(
    private val items: List<CanonicalChannelEntity>,
    private val customById: Map<String, ChannelCustomizationEntity>,
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val myTvKey: String
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Applies the channel's custom name and logo when set.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val c = items[index]
        val customization = customById[c.id]
        val displayName = customization?.customName ?: c.displayName
        val logoUrl = customization?.customLogoUrl ?: c.logoUrl
        // The play action is remembered on the controller, the channel and the key. It opens the
        // player with the My TV key, so zapping there stays within My TV.
        val onActivate = remember(nav, c, myTvKey) { GuideChannelPlayAction(nav, c, myTvKey) }
        GuideRow(vm, c, displayName, logoUrl, onActivate)
    }
}

/**
 * Navigates to the player with this channel and the My TV category key.
 */
private class GuideChannelPlayAction(
    val nav: NavHostController,
    val channel: CanonicalChannelEntity,
    val myTvKey: String,
) : Function0<Unit> {
    override fun invoke(): Unit {
        nav.navigate(Routes.player(channel.id, myTvKey))
    }
}

/**
 * Shared "Conteúdo bloqueado" text, used by the preview and by its cover.
 */
internal val blockedContentTitle: @Composable () -> Unit = {
            Text("Conteúdo bloqueado")
        }

/**
 * Section header at the top of the category column.
 */
internal val liveCategoriesHeader: @Composable LazyItemScope.() -> Unit = {
                        Text(
                            "Categorias",
                            style = MaterialTheme.typography.titleMedium,
                            color = AppColors.textSecondary,
                            modifier = Modifier.padding(8.dp),
                        )
}

/**
 * Maps a list index to the content type of the item at that index.
 */
private class LiveCategoryContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Maps a list index to the key of the item at that index.
 */
private class LiveCategoryKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Content-type function that gives null for every item.
 */
private object LiveCategoryNullType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}

/**
 * Maps a list index to a key built from both the index and its item.
 */
private class MiniGuideKeyAt(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

private class MiniGuideNullType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup makes an out-of-range index throw before null is returned.
        items[index]
        return null
    }
}

/** Item function for the guide list that yields null for every item. */
object GuideItemNullKey : (Any?) -> Any? {
    /**
     * Gives null for every item.
     */
    override fun invoke(i: Any?): Any? = null
}

/**
 * Maps a list index to the key of the programme at that index.
 */
class ProgramItemsKey(
    val key: (EpgProgramEntity) -> Any?,
    val programs: List<EpgProgramEntity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(programs[index])
}

/**
 * Maps a list index to the content type of the programme at that index.
 */
class ProgramItemsType(
    val contentType: (EpgProgramEntity) -> Any?,
    val programs: List<EpgProgramEntity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(programs[index])
}

// Default content type for the program list: no type for any item.
object ProgramItemsDefault : Function1<Any?, Nothing?> {
    /**
     * Gives null for every programme.
     */
    override fun invoke(item: Any?): Nothing? = null
}

/**
 * Maps a list index to the key of the region at that index.
 */
class RegionItemsKey(
    val key: (String) -> Any?,
    val regions: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(regions[index])
}

/**
 * Maps a list index to the content type of the region at that index.
 */
class RegionItemsType(
    val contentType: (String) -> Any?,
    val regions: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(regions[index])
}

// Default content type for the region list: no type for any item.
object RegionItemsDefault : Function1<Any?, Nothing?> {
    /**
     * Gives null for every region.
     */
    override fun invoke(item: Any?): Nothing? = null
}

/**
 * Maps a list index to the key of the variant at that index.
 */
class VariantItemsKey(
    val key: (ChannelVariantEntity) -> Any?,
    val variants: List<ChannelVariantEntity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(variants[index])
}

/**
 * Maps a list index to the content type of the variant at that index.
 */
class VariantItemsType(
    val contentType: (ChannelVariantEntity) -> Any?,
    val variants: List<ChannelVariantEntity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(variants[index])
}

// Default content type for the variant list: no type for any item.
object VariantItemsDefault : Function1<Any?, Nothing?> {
    /**
     * Gives null for every variant.
     */
    override fun invoke(item: Any?): Nothing? = null
}

/**
 * Maps a list index to the content type of the quality option at that index.
 */
private class ChannelQualityItemsContentType(
    private val contentType: (QualityPreference) -> Any?,
    private val items: List<QualityPreference>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Maps a list index to the key of the quality option at that index.
 */
private class ChannelQualityItemsKey(
    private val key: (QualityPreference) -> Any?,
    private val items: List<QualityPreference>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}

private object ChannelQualityItemsNullKey : Function1<Any?, Nothing?> {
    /**
     * Gives null for every quality option.
     */
    override fun invoke(item: Any?): Nothing? = null
}

/**
 * Maps a list index to the content type of the region string at that index.
 */
private class ChannelRegionItemsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
