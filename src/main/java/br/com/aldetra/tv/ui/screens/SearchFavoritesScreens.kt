package br.com.aldetra.tv.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ProfileEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.AppViewModel

@Composable
fun SearchScreen(vm: AppViewModel, nav: NavHostController) {
    val searchState = vm.search.collectAsStateWithLifecycle()
    val state by searchState
    val context = LocalContext.current

    val technical by vm.technical.collectAsStateWithLifecycle()
    val activeServer by vm.activeServer.collectAsStateWithLifecycle()
    val activeProfileState = vm.activeProfile.collectAsStateWithLifecycle()
    val blockedLiveChannels by vm.blockedLiveChannels.collectAsStateWithLifecycle()
    val blockedLiveCategories by vm.blockedLiveCategories.collectAsStateWithLifecycle()
    val blockedVod by vm.blockedVodCategories.collectAsStateWithLifecycle()
    val blockedSeries by vm.blockedSeriesCategories.collectAsStateWithLifecycle()
    val channelCustomizations by vm.channelCustomizations.collectAsStateWithLifecycle()
    val categoryCustomizations by vm.categoryCustomizations.collectAsStateWithLifecycle()

    val liveCategories by vm.liveCategories.collectAsStateWithLifecycle()
    // The query is seeded once from the view model state; later changes to that state do not
    // overwrite what is typed.
    val queryState = remember { mutableStateOf(state.query) }
    val listeningState = remember { mutableStateOf(false) }
    val firstResult = remember { FocusRequester() }
    val menuFocus = remember { FocusRequester() }
    val keyboardFocus = remember { FocusRequester() }
    val searchFallbackFocus = remember { FocusRequester() }
    val menuOpenState = remember { mutableStateOf(false) }
    var menuOpen by menuOpenState
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleVoiceResult(listeningState, vm, queryState, result)
    }
    // The recognizer is null when recognition is unavailable or creation throws, so every later
    // use goes through safe calls.
    val recognizer = remember(context) {
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            runCatching { SpeechRecognizer.createSpeechRecognizer(context) }.getOrNull()
        } else null
    }
    // Keyed on the recognizer, so a new recognizer gets a fresh listener and the old one is
    // cancelled on dispose.
    DisposableEffect(recognizer) {
        registerSpeechListener(recognizer, listeningState, context, vm, queryState, this)
    }
    // Keyed on the launcher and context so the lambda is rebuilt when either changes.
    val startVoice = remember(voiceLauncher, context) {
        { launchVoiceSearch(voiceLauncher, listeningState, context) }
    }
    val stopVoice = remember(recognizer, startVoice) {
        { cancelVoiceSearch(recognizer, startVoice, listeningState) }
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        handlePermissionResult(stopVoice, context, granted)
    }

    // Blocked keys are stored as "<serverId>:<categoryId>"; only the active server's ids are kept.
    val blockedLiveCategoryIds = remember(blockedLiveCategories, activeServer?.id, technical.hideBlockedContent) {
        // Blocked categories are filtered only when hiding is on, a server is active and a PIN
        // exists; otherwise the set is empty and nothing is filtered.
        if (technical.hideBlockedContent && activeServer != null && vm.container.pinManager.hasPin()) {
            // The takeIf check runs on the original key, so keys of other servers are dropped
            // rather than kept unchanged by removePrefix. With server id 7, "7:42" yields "42" and
            // "8:42" yields nothing.
            blockedLiveCategories.mapNotNull { key ->
                key.removePrefix("${activeServer!!.id}:").takeIf { key.startsWith("${activeServer!!.id}:") }
            }.toSet()
        } else emptySet()
    }
    val blockedVodCategoryIds = remember(blockedVod, activeServer?.id, technical.hideBlockedContent) {
        if (technical.hideBlockedContent && activeServer != null && vm.container.pinManager.hasPin()) {
            blockedVod.mapNotNull { key ->
                key.removePrefix("${activeServer!!.id}:").takeIf { key.startsWith("${activeServer!!.id}:") }
            }.toSet()
        } else emptySet()
    }
    val blockedSeriesCategoryIds = remember(blockedSeries, activeServer?.id, technical.hideBlockedContent) {
        if (technical.hideBlockedContent && activeServer != null && vm.container.pinManager.hasPin()) {
            blockedSeries.mapNotNull { key ->
                key.removePrefix("${activeServer!!.id}:").takeIf { key.startsWith("${activeServer!!.id}:") }
            }.toSet()
        } else emptySet()
    }
    val hiddenChannelIds = remember(channelCustomizations) {
        channelCustomizations.asSequence().filter { it.hidden }.map { it.channelId }.toSet()
    }
    val hiddenCategoryIds = remember(categoryCustomizations) {
        categoryCustomizations.asSequence().filter { it.hidden }.map { it.categoryId }.toSet()
    }
    val liveCategoryNameMap = remember(liveCategories, categoryCustomizations) {
        val customMap = categoryCustomizations.associateBy { it.categoryId }
        // A category's custom name overrides its own name; categories without a customisation keep
        // their name.
        liveCategories.associate { it.categoryId to (customMap[it.categoryId]?.customName ?: it.name) }
    }
    val myTvSourceIds by vm.myTvSourceLogicalIds.collectAsStateWithLifecycle()
    val myTvSourceIdSet = remember(myTvSourceIds) { myTvSourceIds.toSet() }

    // The PIN check is read only when this block recomputes, and the PIN state is not one of the
    // remember keys.
    val displayChannels = remember(state.results.channels, blockedLiveChannels, blockedLiveCategoryIds, technical.hideBlockedContent) {
        // Without hiding on and a PIN, the raw search results are shown, including blocked
        // channels.
        if (!technical.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            state.results.channels
        } else {
            state.results.channels.filterNot {
                blockedLiveChannels.contains(it.id) || blockedLiveCategoryIds.contains(it.originalCategoryId)
            }
        }
    }
    val displayMovies = remember(state.results.movies, blockedVodCategoryIds, technical.hideBlockedContent) {
        if (!technical.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            state.results.movies
        } else {
            // A movie with a null categoryId is never hidden by category blocking.
            state.results.movies.filterNot { movie ->
                movie.categoryId != null && blockedVodCategoryIds.contains(movie.categoryId)
            }
        }
    }
    val displaySeries = remember(state.results.series, blockedSeriesCategoryIds, technical.hideBlockedContent) {
        if (!technical.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            state.results.series
        } else {
            // A series with a null categoryId is never hidden by category blocking.
            state.results.series.filterNot { series ->
                series.categoryId != null && blockedSeriesCategoryIds.contains(series.categoryId)
            }
        }
    }

    // Back is intercepted only while the menu is open; it closes the menu and moves focus back to
    // the search area.
    BackHandler(enabled = menuOpen) {
        menuOpen = false
        // Focus is moved back explicitly because the menu that held it leaves the layout.
        searchFallbackFocus.safeFocusRequest("search")
    }

    SearchContent(
        nav = nav,
        searchFallbackFocus = searchFallbackFocus,
        displayChannels = displayChannels,
        displayMovies = displayMovies,
        displaySeries = displaySeries,
        vm = vm,
        hiddenChannelIds = hiddenChannelIds,
        hiddenCategoryIds = hiddenCategoryIds,
        liveCategoryNameMap = liveCategoryNameMap,
        myTvSourceIdSet = myTvSourceIdSet,
        activeProfileState = activeProfileState,
        searchState = searchState,
        menuOpenState = menuOpenState,
        menuFocus = menuFocus,
        keyboardFocus = keyboardFocus,
        firstResult = firstResult,
        queryState = queryState,
        recognizer = recognizer,
        stopVoice = stopVoice,
        context = context,
        permissionLauncher = permissionLauncher,
        listeningState = listeningState,
    )
}

@Composable
private fun SearchContent(
    nav: NavHostController,
    searchFallbackFocus: FocusRequester,
    displayChannels: List<CanonicalChannelEntity>,
    displayMovies: List<VodItemEntity>,
    displaySeries: List<SeriesItemEntity>,
    vm: AppViewModel,
    hiddenChannelIds: Set<String>,
    hiddenCategoryIds: Set<String>,
    liveCategoryNameMap: Map<String, String>,
    myTvSourceIdSet: Set<String>,
    activeProfileState: State<ProfileEntity?>,
    searchState: State<*>,
    menuOpenState: MutableState<Boolean>,
    menuFocus: FocusRequester,
    keyboardFocus: FocusRequester,
    firstResult: FocusRequester,
    queryState: MutableState<String>,
    recognizer: SpeechRecognizer?,
    stopVoice: () -> Unit,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    listeningState: MutableState<Boolean>,
) {
    val c = RemoteTvColors
    val cDimens = RemoteTvDimens
    var menuOpen by menuOpenState
    var query by queryState

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
    ) {
        val (h, v) = screenPadding(maxWidth, maxHeight)
        Row(Modifier.fillMaxSize()) {
            if (menuOpen) {
                RemoteSideMenuContent(
                    nav = nav,
                    menuFocus = menuFocus,
                    activeProfile = activeProfileState.value,
                    onClose = { menuOpen = false },
                    modifier = Modifier
                        .padding(start = h, top = v, bottom = v)
                        .fillMaxHeight()
                        .align(Alignment.Top),
                )
            }

            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(h),
            ) {
                // The breadcrumb has no paging here, so page, page count and the page handlers are
                // inert.
                RemoteBreadcrumb(
                    categoryLabel = "Busca",
                    title = "",
                    page = 0,
                    pageCount = 0,
                    onMenuClick = { menuOpen = true },
                    onNextPage = {},
                    onPrevPage = {},
                )

                val focusManager = LocalFocusManager.current

                val unifiedSearchFocus = remember { FocusRequester() }
                val focusScope = rememberCoroutineScope()
                val defaultFocusApplied = remember { mutableStateOf(false) }
                // The Unit key runs this once each time the composable enters composition, and the
                // flag stops focus being requested again while the remembered state survives.
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    if (!defaultFocusApplied.value) {
                        safeFocusRequester(focusScope, unifiedSearchFocus)
                        defaultFocusApplied.value = true
                    }
                }

                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = cDimens.sm, bottom = cDimens.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.weight(1f).captureFocusHighlight(c),
                    ) {
                        RemoteTextField(
                            value = query,
                            onValueChange = { query = it; vm.search(it, category = null) },
                            placeholder = "Buscar canais, filmes e séries",
                            focusRequester = unifiedSearchFocus,
                            modifier = Modifier
                                .fillMaxWidth(),
                            onNext = {
                                focusManager.moveFocus(FocusDirection.Down)
                            },
                            onSubmit = {
                                focusManager.clearFocus(force = true)
                            },
                        )
                    }

                }

                val q = query.trim()
                // Searching counts as active only from two trimmed characters: "a " is not active
                // and shows the typing hint.
                val active = q.length >= 2
                val totalResults = displayChannels.size + displayMovies.size + displaySeries.size

                val emptyMessage = if (active) "Nenhum resultado para \"$q\"" else "Digite para buscar..."
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    androidx.compose.foundation.lazy.LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(cDimens.sm),
                    ) {
                        // The no-results message appears only for an active query with zero
                        // results after filtering.
                        if (active && totalResults == 0) {
                            item {
                                Text(emptyMessage, color = c.textSecondary)
                            }
                        }

                        if (displayChannels.isNotEmpty()) {
                            item {
                                Text("CANAIS AO VIVO", color = c.textSecondary, style = MaterialTheme.typography.labelLarge)
                            }
                            itemsIndexed(displayChannels) { index, channel ->
                                val isMy = myTvSourceIdSet.contains(channel.logicalIdKey())
                                val isSearchChannelHidden = hiddenChannelIds.contains(channel.id)
                                // A hidden category also sets the hidden-channel badge, so that
                                // badge covers both cases.
                                val isSearchCategoryHidden = channel.originalCategoryId?.let { hiddenCategoryIds.contains(it) } ?: false
                                SearchResultRow(
                                    title = channel.name,
                                    subtitle = channel.alternateNames.firstOrNull(),
                                    badge = "AO VIVO",
                                    onClick = {
                                        nav.navigate(Route.Player(ContentType.LIVE.name, channel.priorityEntryId, null, null, null))
                                    },
                                    noLogo = true,
                                    showMyTvBadge = isMy,
                                    showHiddenChannelBadge = isSearchChannelHidden || isSearchCategoryHidden,
                                    showHiddenCategoryBadge = isSearchCategoryHidden,
                                    categoryName = channel.originalCategoryId?.let { liveCategoryNameMap[it] },
                                    modifier = Modifier
                                        .focusRequester(if (index == 0) unifiedSearchFocus else firstResult)
                                        .onKeyEvent { event ->
                                        val kc = event.key.nativeKeyCode
                                        // Only key-down events act here, and returning true
                                        // consumes them so the row does not also handle them;
                                        // key-up and any other key fall through.
                                        when {
                                            !event.isKeyUp && (kc == android.view.KeyEvent.KEYCODE_MEDIA_REWIND || kc == android.view.KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) -> {
                                                // The category name comes from the customised name
                                                // map and is null when the channel has no original
                                                // category.
                                                vm.navigateLiveChannelWithCycle(channel, channel.originalCategoryId?.let(liveCategoryNameMap::get), nav, previous = true)
                                                true
                                            }
                                            !event.isKeyUp && (kc == android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || kc == android.view.KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) -> {
                                                vm.navigateLiveChannelWithCycle(channel, channel.originalCategoryId?.let(liveCategoryNameMap::get), nav, previous = false)
                                                true
                                            }
                                            else -> false
                                        }
                                    },
                                )
                            }
                        }

                        if (displayMovies.isNotEmpty()) {
                            item {
                                Text("FILMES", color = c.textSecondary, style = MaterialTheme.typography.labelLarge)
                            }
                            itemsIndexed(displayMovies) { _, movie ->
                                SearchResultRow(
                                    title = movie.title,
                                    subtitle = null,
                                    badge = "FILME",
                                    logoUrl = movie.posterUrl,
                                    onClick = {
                                        nav.navigate(Route.Details(ContentType.MOVIE.name, movie.streamId, 0L))
                                    },
                                    modifier = Modifier,
                                )
                            }
                        }

                        if (displaySeries.isNotEmpty()) {
                            item {
                                Text("SÉRIES", color = c.textSecondary, style = MaterialTheme.typography.labelLarge)
                            }
                            itemsIndexed(displaySeries) { _, series ->
                                SearchResultRow(
                                    title = series.title,
                                    subtitle = null,
                                    badge = "SÉRIE",
                                    logoUrl = series.posterUrl,
                                    onClick = {
                                        nav.navigate(Route.Details(ContentType.SERIES.name, series.seriesId, 0L))
                                    },
                                    modifier = Modifier,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun handleVoiceResult(
    listeningState: MutableState<Boolean>,
    vm: AppViewModel,
    queryState: MutableState<String>,
    result: ActivityResult,
) {
    // Listening is cleared before the result code is checked, so a cancelled or failed result also
    // resets it.
    listeningState.value = false
    if (result.resultCode != Activity.RESULT_OK) return

    // Only the first alternative is used, trimmed; a missing extra or a null first entry becomes
    // empty.
    val spoken = result.data
        ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        ?.firstOrNull()
        ?.trim()
        .orEmpty()
    // A blank result leaves the current query and results unchanged.
    if (spoken.isNotBlank()) {
        queryState.value = spoken
        vm.search(spoken, category = null)
    }
}

private fun registerSpeechListener(
    recognizer: SpeechRecognizer?,
    listeningState: MutableState<Boolean>,
    context: Context,
    vm: AppViewModel,
    queryState: MutableState<String>,
    scope: DisposableEffectScope,
) = with(scope) {
    recognizer?.setRecognitionListener(object : RecognitionListener {
        // Listening becomes true only through this callback, never through the intent path.
        override fun onReadyForSpeech(params: android.os.Bundle?) { listeningState.value = true }
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() { listeningState.value = false }
        // Every error resets listening and shows a short message from speechErrorText.
        override fun onError(error: Int) {
            listeningState.value = false
            Toast.makeText(context, speechErrorText(error), Toast.LENGTH_SHORT).show()
        }

        override fun onResults(results: android.os.Bundle?) {
            listeningState.value = false
            val spoken = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.trim()
                .orEmpty()
            // As with the intent result, a blank recognition leaves the query untouched.
            if (spoken.isNotBlank()) {
                queryState.value = spoken
                vm.search(spoken, category = null)
            }
        }

        override fun onPartialResults(partialResults: android.os.Bundle?) = Unit
        override fun onEvent(eventType: Int, params: android.os.Bundle?) = Unit
    })

    // Cancelling on dispose ends any session still running on the recognizer being replaced or
    // left behind.
    onDispose {
        recognizer?.cancel()
    }
}

private fun launchVoiceSearch(
    launcher: ActivityResultLauncher<Intent>,
    listeningState: MutableState<Boolean>,
    context: Context,
) {
    // The intent-based path never sets listening to true; it only clears it.
    listeningState.value = false
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
        // One result is requested because only the first alternative is read.
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        putExtra(RecognizerIntent.EXTRA_PROMPT, "Buscar canais, filmes e séries")
    }
    // Launching can throw when no activity handles the recognition intent, and the exception is
    // caught so the screen shows a message instead.
    try {
        launcher.launch(intent)
    } catch (_: Exception) {
        listeningState.value = false
        Toast.makeText(context, "Busca por voz indisponivel neste aparelho", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Stops and cancels the in-app recognizer, clears listening, then starts the intent-based voice
 * search.
 */
private fun cancelVoiceSearch(
    recognizer: SpeechRecognizer?,
    startVoice: () -> Unit,
    listeningState: MutableState<Boolean>,
) {
    // Each call is wrapped separately so a failure in stopListening still lets cancel run.
    runCatching { recognizer?.stopListening() }
    runCatching { recognizer?.cancel() }
    listeningState.value = false
    // Runs after the recognizer has been stopped, so the two voice paths do not run at the same
    // time.
    startVoice()
}

/**
 * If the microphone permission is granted, the recognizer is stopped and the intent search is
 * started; if it is denied, only a message is shown.
 */
private fun handlePermissionResult(stopVoice: () -> Unit, context: Context, granted: Boolean) {
    if (granted) {
        stopVoice()
    } else {
        Toast.makeText(context, "Permita o microfone para buscar por voz", Toast.LENGTH_SHORT).show()
    }
}

/**
 * The available size is ignored here; padding is always the fixed screen padding from
 * RemoteTvDimens.
 */
private fun screenPadding(maxW: Dp, maxH: Dp): Pair<Dp, Dp> = run {
    val rd = RemoteTvDimens
    Pair(rd.screenPadH, rd.screenPadV)
}
