/*
 * Builds the TV app's search and favorites screens in Compose, along with the voice input that
 * feeds search. SearchScreen collects the view model's results, block lists, customizations and
 * categories. It removes blocked content when hiding is on and a PIN exists, then passes the lists
 * and shared state to SearchContent. That shared state is the query text, the listening flag, the
 * menu flag and focus requesters, and SearchContent draws the field, the voice button and the
 * grouped rows from it. Typed text and final voice transcripts both write the query state and call
 * vm.search. Voice input uses an in-process SpeechRecognizer after a RECORD_AUDIO check, or the
 * system recognition activity through an activity-result launcher. FavoritesScreen resolves saved
 * favorites against the library, applies a type filter and the same block rules, and on click
 * opens player, movie or series routes; small function classes carry the click, focus and row
 * callbacks used by lazy lists.
 */
package br.com.aldetra.tv.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.database.FavoriteEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.repository.LibraryRepository
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.SearchUiState
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.TvListItem
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.Pair

/**
 * Entry composable for the search route. It turns the view model's flows into Compose state,
 * derives the block and hidden sets, and builds the voice-input callbacks. Every recognizer path,
 * launcher and callback is created and remembered here, and SearchContent only reads and writes
 * the state objects passed to it. The order matters: stopVoice needs startVoice, and the
 * permission launcher needs stopVoice, so each must be declared before the one that captures it.
 */
@Composable
fun SearchScreen(vm: AppViewModel, nav: NavHostController) {
    // The State object itself is kept so it can be passed down, while the delegate below reads the
    // current SearchUiState for the result lists used in this function.
    val searchState = vm.search.collectAsStateWithLifecycle()
    val state by searchState
    val context = LocalContext.current

    // technical.hideBlockedContent is the switch for all three category filters and all three
    // result filters below; when it is false every list passes through unchanged.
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
    // Seeded once from the view model's query when first composed. The remember has no key, so
    // later changes to the view model's query do not flow back; typing and voice results write
    // this state and then call vm.search themselves.
    val queryState = remember { mutableStateOf(state.query) }
    // True while a voice session is running; SearchContent reads it to switch the button label
    // between the listening text and the idle text.
    val listeningState = remember { mutableStateOf(false) }
    // Attached only to the first channel row (index 0), so movie and series lists have no focus
    // target of their own here.
    val firstResult = remember { FocusRequester() }
    val menuFocus = remember { FocusRequester() }
    val keyboardFocus = remember { FocusRequester() }
    val searchFallbackFocus = remember { FocusRequester() }
    // Read by the BackHandler below: back is only intercepted while this flag is true.
    val menuOpenState = remember { mutableStateOf(false) }
    var menuOpen by menuOpenState
    // Result path for the system recognition activity. Whatever the outcome, handleVoiceResult
    // clears the listening flag first and only then looks at the result code.
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleVoiceResult(listeningState, vm, queryState, result)
    }
    // A recognizer exists only when the platform reports recognition as available and creation
    // does not throw; runCatching turns a failed creation into null. A null recognizer makes the
    // voice button skip the permission check and go straight to the activity path. Keying on
    // context means a new context gets a new recognizer.
    val recognizer = remember(context) {
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            runCatching { SpeechRecognizer.createSpeechRecognizer(context) }.getOrNull()
        } else null
    }
    // Keyed on the recognizer, so a new recognizer gets a fresh listener and the old one is
    // cancelled and destroyed on dispose.
    DisposableEffect(recognizer) {
        // registerSpeechListener returns the onDispose result through with(scope), which
        // DisposableEffect needs as its last value.
        registerSpeechListener(recognizer, listeningState, context, vm, queryState, this)
    }
    // Always launches the system recognition activity. It is remembered so that stopVoice, which
    // lists it as a key, keeps the same lambda across recompositions.
    val startVoice = remember(voiceLauncher, context) {
        { launchVoiceSearch(voiceLauncher, listeningState, context) }
    }
    // Stops and cancels the in-process recognizer, then calls startVoice. It therefore serves both
    // as the fallback when startVoiceRecognizer fails and as the action run after the microphone
    // permission is granted; in both cases the activity path is the one that ends up listening.
    val stopVoice = remember(recognizer, startVoice) {
        { cancelVoiceSearch(recognizer, startVoice, listeningState) }
    }
    // Asks for RECORD_AUDIO. On grant the activity path starts through stopVoice; on denial only a
    // toast is shown.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        handlePermissionResult(stopVoice, context, granted)
    }

    // Blocked keys are stored as "<serverId>:<categoryId>"; only the active server's ids are kept.
    val blockedLiveCategoryIds = remember(blockedLiveCategories, activeServer?.id, technical.hideBlockedContent) {
        // Example: active server id 5 and keys "5:12", "7:3", "5:40" give {"12", "40"}; "7:3"
        // fails the startsWith check and takeIf turns it into null, which mapNotNull drops.
        // hasPin() is read only when this value is recomputed, which happens when one of the three
        // remember keys changes.
        if (technical.hideBlockedContent && activeServer != null && vm.container.pinManager.hasPin()) {
            blockedLiveCategories.mapNotNull { key ->
                key.removePrefix("${activeServer!!.id}:").takeIf { key.startsWith("${activeServer!!.id}:") }
            }.toSet()
        } else emptySet()
    }
    // Same prefix rule as the live set, applied to blocked VOD category keys; the result is
    // matched against each movie's categoryId.
    val blockedVodCategoryIds = remember(blockedVod, activeServer?.id, technical.hideBlockedContent) {
        if (technical.hideBlockedContent && activeServer != null && vm.container.pinManager.hasPin()) {
            blockedVod.mapNotNull { key ->
                key.removePrefix("${activeServer!!.id}:").takeIf { key.startsWith("${activeServer!!.id}:") }
            }.toSet()
        } else emptySet()
    }
    // Same prefix rule for series category keys; the result is matched against each series'
    // categoryId.
    val blockedSeriesCategoryIds = remember(blockedSeries, activeServer?.id, technical.hideBlockedContent) {
        if (technical.hideBlockedContent && activeServer != null && vm.container.pinManager.hasPin()) {
            blockedSeries.mapNotNull { key ->
                key.removePrefix("${activeServer!!.id}:").takeIf { key.startsWith("${activeServer!!.id}:") }
            }.toSet()
        } else emptySet()
    }
    // Hidden channels stay in the results; this set only adds the hidden badge to their rows.
    val hiddenChannelIds = remember(channelCustomizations) {
        channelCustomizations.asSequence().filter { it.hidden }.map { it.logicalChannelId }.toSet()
    }
    // Categories marked hidden by the user, keyed by raw category id; a channel whose original
    // category is in this set gets both hidden badges.
    val hiddenCategoryIds = remember(categoryCustomizations) {
        categoryCustomizations.asSequence().filter { it.hidden }.map { it.rawCategoryId }.toSet()
    }
    // The user's custom name wins over the provider name. Example: category "12" named "Esportes"
    // with customName "Futebol" maps to "Futebol"; with customName null it stays "Esportes".
    val liveCategoryNameMap = remember(liveCategories, categoryCustomizations) {
        val customMap = categoryCustomizations.associateBy { it.rawCategoryId }
        liveCategories.associate { it.categoryId to (customMap[it.categoryId]?.customName ?: it.name) }
    }
    // Ids of channels that are part of the profile's Minha TV list, turned into a set for
    // constant-time lookups per row.
    val myTvSourceIds by vm.myTvSourceLogicalIds.collectAsStateWithLifecycle()
    val myTvSourceIdSet = remember(myTvSourceIds) { myTvSourceIds.toSet() }

    // A channel is dropped when its own id is in blockedLiveChannels or its original category is
    // in the active server's blocked set. Channels with a null originalCategoryId can only be
    // removed by their own id. With no active server the category set is empty, so only the
    // per-channel block applies.
    val displayChannels = remember(state.results.channels, blockedLiveChannels, blockedLiveCategoryIds, technical.hideBlockedContent) {
        if (!technical.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            state.results.channels
        } else {
            state.results.channels.filterNot {
                blockedLiveChannels.contains(it.id) || blockedLiveCategoryIds.contains(it.originalCategoryId)
            }
        }
    }
    // Movies with a null categoryId are always kept, because the null check fails before the set
    // lookup.
    val displayMovies = remember(state.results.movies, blockedVodCategoryIds, technical.hideBlockedContent) {
        if (!technical.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            state.results.movies
        } else {
            state.results.movies.filterNot { movie ->
                movie.categoryId != null && blockedVodCategoryIds.contains(movie.categoryId)
            }
        }
    }
    // Mirrors the movie filter: series with no category are kept, and the rest are dropped only
    // when their category is in the active server's blocked set.
    val displaySeries = remember(state.results.series, blockedSeriesCategoryIds, technical.hideBlockedContent) {
        if (!technical.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            state.results.series
        } else {
            state.results.series.filterNot { series ->
                series.categoryId != null && blockedSeriesCategoryIds.contains(series.categoryId)
            }
        }
    }

    // Back is consumed only while the menu is open: it closes the menu and moves focus to the
    // fallback requester. runCatching absorbs the exception requestFocus throws when that
    // requester is not attached to any node.
    BackHandler(enabled = menuOpen) {
        menuOpen = false
        runCatching { searchFallbackFocus.requestFocus() }
    }

    // Everything SearchContent needs is passed explicitly. The mutable states are shared, so
    // writes made there (query, menu, listening) recompose this screen as well.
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

/**
 * Draws the search layout: navigation bar, text field, voice button and a single lazy column with
 * up to three titled sections (channels, movies, series). It owns no data of its own. It writes
 * the query through queryState and vm.search, and starts voice through requestVoice, which picks
 * the recognizer or the activity path.
 */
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
    activeProfileState: State<UserProfileEntity?>,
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
    var menuOpen by menuOpenState
    var query by queryState

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
    ) {
        // screenPadding always returns the fixed SearchDimens values, and h is applied to every
        // side of the left column.
        val (h, v) = screenPadding(maxWidth, maxHeight)
        Row(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(h),
            ) {
                // MainNav gets "search" as the current route and menuFocus as its focus target.
                MainNav(nav, "search", menuFocus)

                val focusManager = LocalFocusManager.current

                // This requester belongs to the text field. It gets default focus when the content
                // enters composition, so a remote user can start typing at once.
                val unifiedSearchFocus = remember { FocusRequester() }
                val focusScope = rememberCoroutineScope()
                val defaultFocusApplied = remember { mutableStateOf(false) }
                // LaunchedEffect(Unit) runs once per entry into composition. The flag is
                // remembered but not saved, so it resets when this content leaves composition and
                // the field gets focus again on the next entry.
                LaunchedEffect(Unit) {
                    if (!defaultFocusApplied.value) {
                        runCatching { unifiedSearchFocus.requestFocus() }
                        defaultFocusApplied.value = true
                    }
                }

                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = SearchDimens.sm, bottom = SearchDimens.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.weight(1f),
                    ) {
                        // Each keystroke updates the local query and starts a search with no
                        // category, so results follow the text as it is typed. Next moves focus
                        // down toward the results; the search action only clears focus.
                        TvTextField(
                            value = query,
                            onValueChange = { query = it; vm.search(it, category = null) },
                            placeholder = "Buscar canais, filmes e séries",
                            focusRequester = unifiedSearchFocus,
                            modifier = Modifier
                                .fillMaxWidth(),
                            keyboardActions = KeyboardActions(onNext = {
                                focusManager.moveFocus(FocusDirection.Down)
                            },
                            onSearch = {
                                focusManager.clearFocus(force = true)
                            }),
                        )
                    }
                    // Tapping the voice button calls requestVoice. It starts the in-process
                    // recognizer when one exists and RECORD_AUDIO is granted, falls back to the
                    // activity when there is no recognizer, and otherwise asks for the permission.
                    FocusButton(if (listeningState.value) "🎙 Ouvindo..." else "🎙 Voz", { requestVoice(recognizer, { startVoiceRecognizer(recognizer, stopVoice, listeningState) }, context, permissionLauncher) }, Modifier.padding(start = SearchDimens.sm))
                }

                val q = query.trim()
                // Example: " f " trims to "f", length 1, so the empty list shows the typing hint;
                // "fu" has length 2 and shows the no-results message quoted with "fu".
                val active = q.length >= 2
                // Counted after block filtering, so a search whose hits are all blocked shows the
                // empty message.
                val totalResults = displayChannels.size + displayMovies.size + displaySeries.size

                val emptyMessage = if (active) "Nenhum resultado para \"$q\"" else "Digite para buscar..."
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(SearchDimens.sm),
                    ) {
                        // With zero results after filtering, an active query shows the no-results
                        // message and a shorter one the typing hint.
                        if (totalResults == 0) {
                            item {
                                Text(emptyMessage, color = AppColors.textSecondary)
                            }
                        }

                        // The section title and rows are only emitted when the filtered channel
                        // list has entries, and the same holds for the movie and series sections.
                        if (displayChannels.isNotEmpty()) {
                            item {
                                Text("CANAIS AO VIVO", color = AppColors.textSecondary, style = MaterialTheme.typography.labelLarge)
                            }
                            itemsIndexed(displayChannels) { index, channel ->
                                val isInMyTv = myTvSourceIdSet.contains(channel.id)
                                val isSearchChannelHidden = hiddenChannelIds.contains(channel.id)
                                val isSearchCategoryHidden = channel.originalCategoryId?.let { hiddenCategoryIds.contains(it) } ?: false
                                // Trailing text example: a Minha TV channel in a hidden category
                                // reads "AO VIVO · MINHA TV · OCULTO · CATEGORIA OCULTA". A
                                // channel hidden by itself shows only "AO VIVO · OCULTO". Clicking
                                // opens the player, and a long click opens the channel editor.
                                SearchResultRow(
                                    title = channel.displayName,
                                    subtitle = null,
                                    badge = "AO VIVO",
                                    onClick = {
                                        SearchPlayerAction(nav, channel, activeProfileState)()
                                    },
                                    noLogo = true,
                                    onLongClick = SearchChannelEditorAction(nav, channel),
                                    showMyTvBadge = isInMyTv,
                                    showHiddenChannelBadge = isSearchChannelHidden || isSearchCategoryHidden,
                                    showHiddenCategoryBadge = isSearchCategoryHidden,
                                    categoryName = channel.originalCategoryId?.let { liveCategoryNameMap[it] },
                                    modifier = Modifier
                                        .then(if (index == 0) Modifier.focusRequester(firstResult) else Modifier)
                                        .onKeyEvent { event ->
                                        val keyCode = event.key.nativeKeyCode
                                        // Rewind or skip-back moves to the previous channel and
                                        // fast-forward or skip-forward to the next, through
                                        // navigateLiveChannelWithCycle. It gets the category's
                                        // display name, custom or raw, or null when the channel
                                        // has no original category. The check is on every event
                                        // that is not KeyUp, and returning true consumes the key;
                                        // every other key returns false so normal focus movement
                                        // still works.
                                        when {
                                            event.type != KeyEventType.KeyUp && (keyCode == android.view.KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == android.view.KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) -> {
                                                vm.navigateLiveChannelWithCycle(channel, channel.originalCategoryId?.let(liveCategoryNameMap::get), nav, previous = true)
                                                true
                                            }
                                            event.type != KeyEventType.KeyUp && (keyCode == android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == android.view.KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) -> {
                                                vm.navigateLiveChannelWithCycle(channel, channel.originalCategoryId?.let(liveCategoryNameMap::get), nav, previous = false)
                                                true
                                            }
                                            else -> false
                                        }
                                    },
                                )
                            }
                        }

                        // Movie rows show the stream icon as the logo and open the movie route on
                        // click; they have no long-click action.
                        if (displayMovies.isNotEmpty()) {
                            item {
                                Text("FILMES", color = AppColors.textSecondary, style = MaterialTheme.typography.labelLarge)
                            }
                            itemsIndexed(displayMovies) { _, movie ->
                                SearchResultRow(
                                    title = movie.name,
                                    subtitle = null,
                                    badge = "FILME",
                                    logoUrl = movie.streamIcon,
                                    onClick = {
                                        SearchMovieAction(nav, movie)()
                                    },
                                    modifier = Modifier,
                                )
                            }
                        }

                        // Series rows use the cover as the logo and open the series detail route
                        // on click.
                        if (displaySeries.isNotEmpty()) {
                            item {
                                Text("SÉRIES", color = AppColors.textSecondary, style = MaterialTheme.typography.labelLarge)
                            }
                            itemsIndexed(displaySeries) { _, series ->
                                SearchResultRow(
                                    title = series.name,
                                    subtitle = null,
                                    badge = "SÉRIE",
                                    logoUrl = series.cover,
                                    onClick = {
                                        SearchSeriesDetailAction(nav, series)()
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

/**
 * Handles the activity-path result. The listening flag is cleared first, so any outcome, including
 * a cancel, resets the button label.
 */
private fun handleVoiceResult(
    listeningState: MutableState<Boolean>,
    vm: AppViewModel,
    queryState: MutableState<String>,
    result: ActivityResult,
) {
    listeningState.value = false
    // Any result other than RESULT_OK, such as the user backing out of the recognition screen,
    // leaves the query and results untouched.
    if (result.resultCode != Activity.RESULT_OK) return

    // Only the first transcription is used, trimmed; a missing intent or an empty list gives an
    // empty string through orEmpty().
    val spoken = result.data
        ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        ?.firstOrNull()
        ?.trim()
        .orEmpty()
    // A blank transcription is ignored, so a failed recognition never clears what the user had
    // already typed.
    if (spoken.isNotBlank()) {
        queryState.value = spoken
        vm.search(spoken, category = null)
    }
}

/**
 * Installs the listener for the in-process recognizer and returns the dispose result for
 * SearchScreen's DisposableEffect. With a null recognizer nothing is registered, and disposal does
 * nothing.
 */
private fun registerSpeechListener(
    recognizer: SpeechRecognizer?,
    listeningState: MutableState<Boolean>,
    context: Context,
    vm: AppViewModel,
    queryState: MutableState<String>,
    scope: DisposableEffectScope,
) = with(scope) {
    recognizer?.setRecognitionListener(object : RecognitionListener {
        // Listening turns on only when the service reports it is ready, and each of end-of-speech,
        // error and results turns it off again.
        override fun onReadyForSpeech(params: Bundle?) { listeningState.value = true }
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() { listeningState.value = false }
        // Every error resets listening and shows a short message from RecognitionCallback.onError.
        override fun onError(error: Int) {
            listeningState.value = false
            RecognitionCallback(listeningState, context, vm, queryState).onError(error)
        }

        // Same rule as the activity path: take the first recognition, trim it, and only when it is
        // not blank write the query and search with no category.
        override fun onResults(results: Bundle?) {
            listeningState.value = false
            val spoken = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.trim()
                .orEmpty()
            if (spoken.isNotBlank()) {
                queryState.value = spoken
                vm.search(spoken, category = null)
            }
        }

        override fun onPartialResults(partialResults: Bundle?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    })

    // Cancelling on dispose ends any session still running on the recognizer being replaced or
    // left behind, and destroying it releases its service binding.
    onDispose {
        recognizer?.cancel()
        recognizer?.destroy()
    }
}

/**
 * Launches the system recognition activity in Brazilian Portuguese, asking for at most one result
 * and showing the search prompt.
 */
private fun launchVoiceSearch(
    launcher: ActivityResultLauncher<Intent>,
    listeningState: MutableState<Boolean>,
    context: Context,
) {
    // Listening stays false for this path, so the button does not show the listening label while
    // the system screen is up; the result callback clears the flag as well.
    listeningState.value = false
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        putExtra(RecognizerIntent.EXTRA_PROMPT, "Buscar canais, filmes e séries")
    }
    // launch throws when no activity handles ACTION_RECOGNIZE_SPEECH; the exception becomes a
    // short toast instead of a crash.
    try {
        launcher.launch(intent)
    } catch (_: Exception) {
        listeningState.value = false
        Toast.makeText(context, "Busca por voz indisponivel neste aparelho", Toast.LENGTH_SHORT).show()
    }
}

/**
 * stopListening and cancel are each wrapped in their own runCatching, so an exception from one
 * still lets the other run. The flag is then reset and the activity path is started.
 */
private fun cancelVoiceSearch(
    recognizer: SpeechRecognizer?,
    startVoice: () -> Unit,
    listeningState: MutableState<Boolean>,
) {
    runCatching { recognizer?.stopListening() }
    runCatching { recognizer?.cancel() }
    listeningState.value = false
    startVoice()
}

/**
 * On grant, stopVoice runs, so the first voice session after the permission prompt goes through
 * the system activity; on denial the user only sees a toast.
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
 * SearchDimens.
 */
private fun screenPadding(maxW: Dp, maxH: Dp): Pair<Dp, Dp> = Pair(SearchDimens.screenPadH, SearchDimens.screenPadV)

/** The search screen's spacing: the gap between rows and the screen padding. */
private object SearchDimens {
    val sm = 8.dp
    val screenPadH = 28.dp
    val screenPadV = 14.dp
}

/**
 * A search result on TvListItem: the type badge, then the Minha TV and hidden marks, as its trailing
 * text, and the category name below the title.
 */
@Composable
private fun SearchResultRow(
    title: String,
    subtitle: String?,
    badge: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    logoUrl: String? = null,
    noLogo: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    showMyTvBadge: Boolean = false,
    showHiddenChannelBadge: Boolean = false,
    showHiddenCategoryBadge: Boolean = false,
    categoryName: String? = null,
) = TvListItem(
    title = title,
    subtitle = subtitle,
    imageUrl = logoUrl.takeUnless { noLogo },
    modifier = modifier.fillMaxWidth(),
    metaText = categoryName,
    trailingText = listOfNotNull(
        badge, "MINHA TV".takeIf { showMyTvBadge }, "OCULTO".takeIf { showHiddenChannelBadge }, "CATEGORIA OCULTA".takeIf { showHiddenCategoryBadge },
    ).joinToString(" · "),
    onClick = onClick,
    onLongClick = onLongClick,
)

/** A favourite resolved to its channel, movie or series in the library. */
sealed class FavoriteResolved {
    data class Live(val channel: CanonicalChannelEntity) : FavoriteResolved()
    data class Vod(val movie: VodItemEntity) : FavoriteResolved()
    data class Series(val series: SeriesItemEntity) : FavoriteResolved()
}

private fun readSearchText(state: MutableState<String>): String = state.value

private fun readListening(state: MutableState<Boolean>): Boolean = state.value

internal fun setListening(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingFocus(state: MutableState<Boolean>): Boolean = state.value

internal fun setPendingFocus(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Shared final step for recognizer and activity results: trims the text, ignores null or blank
 * input, then writes the query and searches. model.search is called with the text alone, so its
 * default category applies.
 */
internal fun acceptVoiceResult(
    model: AppViewModel,
    query: MutableState<String>,
    spoken: String?,
) {
    val text = spoken?.trim().orEmpty()
    if (text.isNotBlank()) {
        setSearchQuery(query, text)
        model.search(text)
    }
}

/**
 * Activity-result handler that clears listening and passes the first transcription to
 * acceptVoiceResult only when the result code is RESULT_OK.
 */
internal fun onVoiceResult(
    listening: MutableState<Boolean>,
    model: AppViewModel,
    query: MutableState<String>,
    result: ActivityResult,
) {
    setListening(listening, false)
    if (result.resultCode == Activity.RESULT_OK) {
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        acceptVoiceResult(model, query, spoken)
    }
}

/**
 * Registers a RecognitionCallback on the recognizer and returns a dispose result that destroys it.
 * Disposal here destroys the recognizer without calling cancel first.
 */
internal fun DisposableEffectScope.createRecognizerEffect(
    recognizer: SpeechRecognizer?,
    listening: MutableState<Boolean>,
    context: Context,
    model: AppViewModel,
    query: MutableState<String>,
): DisposableEffectResult {
    recognizer?.setRecognitionListener(
        RecognitionCallback(
            listenerState = listening,
            context = context,
            model = model,
            queryState = query,
        ),
    )
    return onDispose {
        recognizer?.destroy()
    }
}

/**
 * RecognitionListener that ends listening on end-of-speech, error or results, and writes
 * recognized text into the query. Partial text only updates the field, while final results also
 * run the search through acceptVoiceResult. It also supplies the error messages used by
 * registerSpeechListener.
 */
internal class RecognitionCallback(
    private val listenerState: MutableState<Boolean>,
    private val context: Context,
    private val model: AppViewModel,
    private val queryState: MutableState<String>,
) : RecognitionListener {
    /**
     * Nothing turns listening on here, so the caller must set the flag before startListening, as
     * startVoiceRecognizer does.
     */
    override fun onReadyForSpeech(params: Bundle?) = Unit
    override fun onBeginningOfSpeech() = Unit
    override fun onRmsChanged(rmsdB: Float) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() {
        setListening(listenerState, false)
    }

    /**
     * Network errors and network timeouts give the connection message. Missing permission and
     * client errors both give the microphone message, and a speech timeout asks the user to speak
     * closer to the remote. Any other code gets the generic failure text.
     */
    override fun onError(error: Int) {
        setListening(listenerState, false)
        val message = when (error) {
            SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
            -> "Sem conexão com os servidores de voz."
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS,
            SpeechRecognizer.ERROR_CLIENT,
            -> "Permita o acesso ao microfone para usar a busca por voz."
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Não consegui ouvir. Tente falar mais perto do controle."
            else -> "Não foi possível reconhecer a voz."
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    override fun onResults(results: Bundle?) {
        setListening(listenerState, false)
        val spoken = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
        acceptVoiceResult(model, queryState, spoken)
    }

    /**
     * Only the first partial hypothesis is shown. It is written to the field without calling
     * search, and a null or blank partial leaves the field as it is.
     */
    override fun onPartialResults(partialResults: Bundle?) {
        val partial = partialResults
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
        if (!partial.isNullOrBlank()) {
            setSearchQuery(queryState, partial)
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}

/**
 * Intent for both the recognizer and the activity launcher: free-form model, device locale tag, at
 * most three results and partial results turned off. Only the first result is read by every result
 * handler here.
 */
private fun recognitionIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
    putExtra(RecognizerIntent.EXTRA_PROMPT, "O que você quer assistir?")
    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
}

/**
 * Sets listening before the launch so the button label changes at once; if launch throws, the flag
 * is cleared and a long toast explains that voice search is unavailable.
 */
internal fun startVoiceLauncher(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    listening: MutableState<Boolean>,
    context: Context,
) {
    val started = runCatching {
        setListening(listening, true)
        launcher.launch(recognitionIntent())
    }
    started.onFailure {
        setListening(listening, false)
        Toast.makeText(context, "Busca por voz não disponível neste dispositivo.", Toast.LENGTH_LONG).show()
    }
}

/**
 * With no recognizer it goes straight to the fallback. Otherwise it sets listening and starts the
 * recognizer, and if startListening throws it resets the flag and runs the fallback. In
 * SearchContent that fallback is stopVoice, which ends on the activity path.
 */
internal fun startVoiceRecognizer(
    recognizer: SpeechRecognizer?,
    onFallback: () -> Unit,
    listening: MutableState<Boolean>,
) {
    if (recognizer == null) {
        onFallback()
    } else {
        val started = runCatching {
            setListening(listening, true)
            recognizer.startListening(recognitionIntent())
        }
        started.onFailure {
            setListening(listening, false)
            onFallback()
        }
    }
}

/**
 * On grant it starts voice through the given callback; on denial it shows a long toast about
 * microphone access.
 */
internal fun onPermissionResult(
    startVoice: () -> Unit,
    context: Context,
    granted: Boolean,
) {
    if (granted) startVoice()
    else Toast.makeText(context, "Permita o acesso ao microfone para usar a busca por voz.", Toast.LENGTH_LONG).show()
}

/**
 * A null recognizer skips the permission check, because the activity path does not record audio in
 * this app's process. With a recognizer, RECORD_AUDIO must already be granted, and otherwise only
 * the permission request is launched.
 */
private fun requestVoice(
    recognizer: SpeechRecognizer?,
    startVoice: () -> Unit,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    val canStart = recognizer == null ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    if (canStart) startVoice()
    else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
}

internal fun isChannelHidden(it: ChannelCustomizationEntity): Boolean = it.hidden

internal fun channelLogicalId(it: ChannelCustomizationEntity): String = it.logicalChannelId

internal fun isCategoryHidden(it: CategoryCustomizationEntity): Boolean = it.hidden

internal fun categoryIdOf(it: CategoryCustomizationEntity): String = it.rawCategoryId

/**
 * Clears the pending-focus flag before moving focus; a focus request that throws is ignored.
 */
internal fun clearSearchAndFocus(
    pendingSearchFocusState: MutableState<Boolean>,
    focusRequester: FocusRequester,
) {
    setPendingFocus(pendingSearchFocusState, false)
    runCatching { focusRequester.requestFocus() }
}

// Channel list rows that show the current program title, fetched with produceState, as a subtitle.
@Composable
private fun SearchChannelListRow(model: AppViewModel,entity: CanonicalChannelEntity,badge: String? = null,onFocused: (() -> Unit)? = null,onLongClick: (() -> Unit)? = null,onClick: () -> Unit) {
    // The initial null pair shows the fallback subtitle until currentAndNext returns. The same
    // text stays when no current program exists, and only the current program of the pair is used.
    // Keying on entity.id restarts the lookup when the row is reused for another channel.
    val info = produceState<Pair<EpgProgramEntity?, EpgProgramEntity?>>(initialValue = null to null, entity.id) {
        value = model.container.library.currentAndNext(entity.id)
    }.value
    TvListItem(
        title = entity.displayName,
        subtitle = info.first?.title?.let { "Agora: $it" } ?: "Sem programação no momento",
        imageUrl = entity.logoUrl,
        modifier = Modifier.fillMaxWidth(),
        imageWidth = 92.dp,
        trailingText = badge,
        onFocus = onFocused,
        onClick = onClick,
        onLongClick = onLongClick
    )
}
/**
 * Same guide lookup and subtitle as the search channel row, without a badge or long-click action;
 * used for live favorites.
 */
@Composable
private fun FavoriteChannelListRow(model: AppViewModel,entity: CanonicalChannelEntity,onFocused: (() -> Unit)? = null,onClick: () -> Unit) {
    val info = produceState<Pair<EpgProgramEntity?, EpgProgramEntity?>>(initialValue = null to null, entity.id) {
        value = model.container.library.currentAndNext(entity.id)
    }.value
    TvListItem(
        title = entity.displayName,
        subtitle = info.first?.title?.let { "Agora: $it" } ?: "Sem programação no momento",
        imageUrl = entity.logoUrl,
        modifier = Modifier.fillMaxWidth(),
        imageWidth = 92.dp,
        onFocus = onFocused,
        onClick = onClick
    )
}

// Favorites screen: resolves each saved favorite against the library, drops entries hidden by
// blocked content and by the type filter, and lays out the back handler, navigation and the list.
@Composable
fun FavoritesScreen(
    vm: AppViewModel,
    nav: NavHostController,
) {
    val favs by vm.favorites.collectAsStateWithLifecycle()
    val activeProfile by vm.activeProfile.collectAsStateWithLifecycle()
    val technical by vm.technical.collectAsStateWithLifecycle()
    val activeServer by vm.activeServer.collectAsStateWithLifecycle()
    val blockedChannels by vm.blockedLiveChannels.collectAsStateWithLifecycle()
    val blockedLive by vm.blockedLiveCategories.collectAsStateWithLifecycle()
    val blockedVod by vm.blockedVodCategories.collectAsStateWithLifecycle()
    val blockedSeries by vm.blockedSeriesCategories.collectAsStateWithLifecycle()
    val focusRequester = remember { FocusRequester() }
    val exitArmed = remember { mutableStateOf(false) }
    val typeFilter = remember { mutableStateOf<String?>(null) }

    // Re-resolves whenever the favorites list changes. Type strings other than "LIVE", "VOD" and
    // "SERIES", and items no longer in the library, are dropped. Example: favorites LIVE:a, VOD:b
    // and FOO:c, where movie b no longer exists, resolve to just Live(a).
    val resolved by produceState(initialValue = emptyList<FavoriteResolved>(), favs) {
        value = favs.mapNotNull { f ->
            when (f.type) {
                "LIVE"   -> vm.container.library.channel(f.itemId)?.let { FavoriteResolved.Live(it) }
                "VOD"    -> vm.container.library.movie(f.itemId)?.let { FavoriteResolved.Vod(it) }
                "SERIES" -> vm.container.library.seriesItem(f.itemId)?.let { FavoriteResolved.Series(it) }
                else     -> null
            }
        }
    }

    // Filtro de bloqueio: remove do resultado quem pertence a
    // categoria ou canal bloqueado.
    val hiddenLiveCats = remember(blockedLive, activeServer?.id, technical.hideBlockedContent) {
        // Written as the inverse of the search screen's test, but with the same effect: with
        // hiding off, no active server or no PIN the set is empty. Otherwise only keys with the
        // "<serverId>:" prefix are kept, stripped of that prefix.
        if (!technical.hideBlockedContent || activeServer == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            blockedLive
                .mapNotNull { k -> k.removePrefix("${activeServer!!.id}:").takeIf { k.startsWith("${activeServer!!.id}:") } }
                .toSet()
        }
    }
    val hiddenVodCats = remember(blockedVod, activeServer?.id, technical.hideBlockedContent) {
        if (!technical.hideBlockedContent || activeServer == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            blockedVod
                .mapNotNull { k -> k.removePrefix("${activeServer!!.id}:").takeIf { k.startsWith("${activeServer!!.id}:") } }
                .toSet()
        }
    }
    val hiddenSeriesCats = remember(blockedSeries, activeServer?.id, technical.hideBlockedContent) {
        if (!technical.hideBlockedContent || activeServer == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            blockedSeries
                .mapNotNull { k -> k.removePrefix("${activeServer!!.id}:").takeIf { k.startsWith("${activeServer!!.id}:") } }
                .toSet()
        }
    }
    // Recomputed on every recomposition rather than remembered, so a change to typeFilter or to
    // any block set shows up at once.
    val filtered = run {
        // A null filter keeps everything. Otherwise only favorites whose type string matches the
        // filter value stay; the when covers all three sealed subtypes, so no else branch is
        // needed.
        val byType = if (typeFilter.value == null) resolved else resolved.filter {
            when (it) {
                is FavoriteResolved.Live     -> typeFilter.value == "LIVE"
                is FavoriteResolved.Vod      -> typeFilter.value == "VOD"
                is FavoriteResolved.Series   -> typeFilter.value == "SERIES"
            }
        }
        byType.filter { fav ->
            if (!technical.hideBlockedContent || !vm.container.pinManager.hasPin()) {
                true
            } else {
                // A live favorite must pass both its own block and its category block. A null
                // originalCategoryId is never in a set of strings, so such channels are judged by
                // their own id only. Movies and series with no category are always kept.
                when (fav) {
                    is FavoriteResolved.Live     -> fav.channel.id !in blockedChannels && fav.channel.originalCategoryId !in hiddenLiveCats
                    is FavoriteResolved.Vod      -> fav.movie.categoryId == null || fav.movie.categoryId !in hiddenVodCats
                    is FavoriteResolved.Series   -> fav.series.categoryId == null || fav.series.categoryId !in hiddenSeriesCats
                }
            }
        }
    }

    // While exitArmed is true, every button and row here refuses focus. Back clears it and returns
    // focus to the nav bar instead of leaving the screen.
    BackHandler(enabled = exitArmed.value) {
        exitArmed.value = false
        focusRequester.requestFocus()
    }

    Column(Modifier.fillMaxSize()) {
        // MainNav marks "favorites" as current and receives the requester that the back handler
        // focuses.
        MainNav(
            nav,
            "favorites",
            currentFocusRequester = focusRequester,
        )
        Spacer(Modifier.height(14.dp))
        LazyRow(
            modifier = Modifier.padding(horizontal = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // All four filter buttons sit in one LazyRow item, so they scroll as a single block.
            // The selected filter gets the focus color as its container and the background color
            // as its text.
            item {
                Button(
                    onClick = { typeFilter.value = null },
                    modifier = Modifier.focusProperties {
                        if (exitArmed.value) canFocus = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = if (typeFilter.value == null) AppColors.focus else AppColors.surface, contentColor = if (typeFilter.value == null) AppColors.background else AppColors.textPrimary),
                ) { Text("Todos") }
                Button(
                    onClick = { typeFilter.value = "LIVE" },
                    modifier = Modifier.padding(start = 6.dp).focusProperties { if (exitArmed.value) canFocus = false },
                    colors = ButtonDefaults.buttonColors(containerColor = if (typeFilter.value == "LIVE") AppColors.focus else AppColors.surface, contentColor = if (typeFilter.value == "LIVE") AppColors.background else AppColors.textPrimary),
                ) { Text("Canais") }
                Button(
                    onClick = { typeFilter.value = "VOD" },
                    modifier = Modifier.padding(start = 6.dp).focusProperties { if (exitArmed.value) canFocus = false },
                    colors = ButtonDefaults.buttonColors(containerColor = if (typeFilter.value == "VOD") AppColors.focus else AppColors.surface, contentColor = if (typeFilter.value == "VOD") AppColors.background else AppColors.textPrimary),
                ) { Text("Filmes") }
                Button(
                    onClick = { typeFilter.value = "SERIES" },
                    modifier = Modifier.padding(start = 6.dp).focusProperties { if (exitArmed.value) canFocus = false },
                    colors = ButtonDefaults.buttonColors(containerColor = if (typeFilter.value == "SERIES") AppColors.focus else AppColors.surface, contentColor = if (typeFilter.value == "SERIES") AppColors.background else AppColors.textPrimary),
                ) { Text("Séries") }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The same empty message appears whether no favorites exist or all of them were removed by
        // the type filter or the block rules.
        if (filtered.isEmpty()) {
            EmptyState("Sem favoritos", "Segure OK em um canal ou use Favoritar nos detalhes de filmes e séries.")
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 28.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Lazy list keys must be unique, and the type prefix keeps a channel and a movie
                // that share an id apart, for example "LIVE:7" and "VOD:7".
                items(
                    filtered,
                    key = {
                        when (it) {
                            is FavoriteResolved.Live -> "LIVE:${it.channel.id}"
                            is FavoriteResolved.Vod -> "VOD:${it.movie.id}"
                            is FavoriteResolved.Series -> "SERIES:${it.series.id}"
                        }
                    },
                ) { fav ->
                    val name: String
                    val meta: String
                    val onClick: () -> Unit
                    when (fav) {
                        is FavoriteResolved.Live -> {
                            name = fav.channel.displayName
                            meta = "Canal"
                            // Navigation to the player happens here only when
                            // startChannelWithParentalGate returns false; when it returns true
                            // this click does nothing more.
                            onClick = {
                                if (!vm.startChannelWithParentalGate(fav.channel)) {
                                    nav.navigate(Routes.player(fav.channel.id))
                                }
                            }
                        }
                        is FavoriteResolved.Vod -> {
                            name = fav.movie.name
                            meta = "Filme"
                            onClick = { nav.navigate(Routes.movie(fav.movie.id)) }
                        }
                        is FavoriteResolved.Series -> {
                            name = fav.series.name
                            meta = "Série"
                            onClick = { nav.navigate(Routes.seriesDetail(fav.series.id)) }
                        }
                    }
                    // Modifier order matters: the outer 2dp padding leaves a gap outside the
                    // surface background. Clickable sits inside the background, so the whole
                    // padded row reacts, and the 12dp padding applied last spaces the content
                    // inside it. Focus is refused while exitArmed is true.
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 2.dp).background(AppColors.surface).focusProperties { if (exitArmed.value) canFocus = false }.clickable(onClick = onClick).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("★", color = AppColors.focus, fontSize = 18.sp, modifier = Modifier.width(24.dp))
                        Column(Modifier.weight(1f).padding(start = 8.dp)) {
                            Text(name, color = AppColors.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(meta, color = AppColors.textMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun currentFilter(state: MutableState<String?>): String? = state.value
private fun setFilter(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * Clears the flag before requesting focus, so the focused element is composed with the flag
 * already false.
 */
private fun dismissAndFocus(state: MutableState<Boolean>, requester: FocusRequester) {
    setFlag(state, false)
    // A failed focus request is ignored.
    runCatching { requester.requestFocus() }
}

private fun dismiss(state: MutableState<Boolean>) = setFlag(state, false)

/**
 * Four filter chips. Each sets the shared filter value (null, "LIVE", "VOD" or "SERIES") and shows
 * as selected when it matches. Focusing any chip clears the sidebarFocused flag.
 */
private fun LazyListScope.addFilterButtons(
    selected: MutableState<String?>,
    sidebarFocused: MutableState<Boolean>,
) {
    item {
        val focused = currentFilter(selected) == null
        FocusButton("Todos", { setFilter(selected, null) }, selected = focused, onFocus = { setFlag(sidebarFocused, false) })
    }
    item {
        val focused = currentFilter(selected) == "LIVE"
        FocusButton("TV", { setFilter(selected, "LIVE") }, selected = focused, onFocus = { setFlag(sidebarFocused, false) })
    }
    item {
        val focused = currentFilter(selected) == "VOD"
        FocusButton("Filmes", { setFilter(selected, "VOD") }, selected = focused, onFocus = { setFlag(sidebarFocused, false) })
    }
    item { FocusButton("Séries", { setFilter(selected, "SERIES") }, selected = currentFilter(selected) == "SERIES", onFocus = { setFlag(sidebarFocused, false) }) }
}

/**
 * Selects the series category, and clears the add-dialog flag when the button gains focus.
 */
@Composable
private fun LazyItemScope.favoritesSeriesButton(category: MutableState<String>, showAddDialog: MutableState<Boolean>) {
    FocusButton("Séries", { setFavoritesCategory(category, "SERIES") }, selected = category.value == "SERIES", onFocused = {
        setFlag(showAddDialog, false)
    })
}

/**
 * Each row finds its index with favorites.indexOf(item), so a row costs a linear search, and equal
 * entries all resolve to the first matching index. A FavoriteItemContent is built for each row and
 * invoked with the item scope and that index.
 */
private fun LazyListScope.favoritesListContent(favorites: List<FavoriteResolved>, model: AppViewModel, profile: State<UserProfileEntity?>, router: NavHostController, showFilterDialog: MutableState<Boolean>) {
    items(
        favorites,
        // Prefixed by kind so ids of different favorite types never share a key
        key = { f ->
            when (f) {
                is FavoriteResolved.Live -> "live:${f.channel.id}"
                is FavoriteResolved.Vod -> "vod:${f.movie.id}"
                is FavoriteResolved.Series -> "series:${f.series.id}"
            }
        }
    ) { item ->
        FavoriteItemContent(favorites, model, profile, router, showFilterDialog)(this, favorites.indexOf(item))
    }
}

private fun searchUiState(state: State<SearchUiState>) = state.value
private fun technicalSettings(state: State<TechnicalSettings>) = state.value
private fun serverProfile(state: State<ServerProfileEntity?>) = state.value
fun userProfile(state: State<UserProfileEntity?>) = state.value
private fun searchHistory(state: State<List<String>>) = state.value
private fun searchTags(state: State<List<String>>) = state.value
private fun searchGenres(state: State<List<String>>) = state.value
private fun searchProviders(state: State<List<String>>) = state.value
private fun channelCustomizations(state: State<List<ChannelCustomizationEntity>>) = state.value
private fun categoryCustomizations(state: State<List<CategoryCustomizationEntity>>) = state.value
private fun rawLiveCategories(state: State<List<RawLiveCategoryEntity>>) = state.value
/**
 * Single writer for the query text used by acceptVoiceResult and by partial recognition results.
 */
private fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }
private fun searchResultNames(state: State<List<String>>) = state.value
private fun searchChannelEpg(state: State<Pair<EpgProgramEntity?, EpgProgramEntity?>>) = state.value
private fun favoriteChannelEpg(state: State<Pair<EpgProgramEntity?, EpgProgramEntity?>>) = state.value
private fun favoriteEntities(state: State<List<FavoriteEntity>>) = state.value
fun favoritesUserProfile(state: State<UserProfileEntity?>) = state.value
private fun favoritesTechnicalSettings(state: State<TechnicalSettings>) = state.value
private fun favoritesServerProfile(state: State<ServerProfileEntity?>) = state.value
private fun favoritesSuggestions(state: State<List<String>>) = state.value
private fun favoritesRecent(state: State<List<String>>) = state.value
private fun favoritesGenres(state: State<List<String>>) = state.value
private fun favoritesTags(state: State<List<String>>) = state.value
private fun setFavoritesCategory(state: MutableState<String>, value: String) { state.value = value }
private fun favoriteResolvedList(state: State<List<FavoriteResolved>>) = state.value

/**
 * Row content for channel results that is called with a lazy item scope and an index. Items are
 * cast to CanonicalChannelEntity, so anything else in the list throws ClassCastException. The
 * badge status is picked from Minha TV membership and the hidden sets, first match wins, and the
 * row gets focus, play and edit actions.
 */
class ChannelItemContent(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val manuallyHiddenChannelIds: Set<String>,
    private val myTvMembershipSet: Set<String>,
    private val nav: NavHostController,
    private val profile: State<UserProfileEntity?>,
    private val manuallyHiddenCategoryIds: Set<String>,
    private val categoryNamesById: Map<String, String>,
    private val resultsFocused: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val ch = items[index] as CanonicalChannelEntity
        // Example: a Minha TV virtual channel that is also hidden gives "OCULTO · MINHA TV". A
        // normal channel in hidden category "Esportes" gives "ORIGEM: CATEGORIA OCULTA ·
        // Esportes"; with a blank or missing name only the prefix remains. A visible channel
        // outside the membership set gives "FORA DA MINHA TV", and one inside it gets no badge.
        val status = when {
            ch.mappingSource == LibraryRepository.MY_TV_VIRTUAL && manuallyHiddenChannelIds.contains(ch.id) -> "OCULTO · MINHA TV"
            ch.mappingSource == LibraryRepository.MY_TV_VIRTUAL -> "MINHA TV"
            manuallyHiddenChannelIds.contains(ch.id) -> "OCULTO"
            ch.originalCategoryId != null && manuallyHiddenCategoryIds.contains(ch.originalCategoryId) ->
                "ORIGEM: CATEGORIA OCULTA" + categoryNamesById[ch.originalCategoryId]?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
            !myTvMembershipSet.contains(ch.id) -> "FORA DA MINHA TV"
            else -> null
        }
        // onFocused is remembered without keys, so it keeps the resultsFocused state from the
        // first composition. The click and long-click actions are rebuilt when nav, the channel or
        // the profile state object changes.
        SearchChannelListRow(
            model = vm,
            entity = ch,
            badge = status,
            onFocused = remember { ResultsFocusAction(resultsFocused) },
            onClick = remember(nav, ch) { SearchPlayerAction(nav, ch, profile) },
            onLongClick = remember(profile, nav, ch) { SearchChannelEditorAction(nav, ch) }
        )
    }
}

/**
 * Draws one program in a TvPanel, looked up by index in the given list.
 */
class SearchEpgItemContent(
    private val items: List<EpgProgramEntity>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
                val program = items[index]
                TvPanel(modifier = Modifier.fillMaxWidth(), content = EpgProgramTitleContent(program))
            }
}

/**
 * Column content showing the program title and its start time.
 */
internal class EpgProgramTitleContent(
    private val program: EpgProgramEntity,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
                            Text(program.title, color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                            // SimpleDateFormat without a locale or time zone uses the device
                            // defaults, so startUtcMillis is shown in local time as day/month and
                            // 24-hour hour:minute. The formatter is created on each composition.
                            Text(
                                SimpleDateFormat("dd/MM HH:mm").format(Date(program.startUtcMillis)),
                                color = AppColors.textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
}

/**
 * Poster-style row for a series result. The image is 68dp wide with a 2:3 ratio and cropped; click
 * opens the series detail and focus sets resultsFocused.
 */
class SearchSeriesItemContent(
    private val items: List<SeriesItemEntity>,
    private val nav: NavHostController,
    private val resultsFocused: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
                val series = items[index]
                // The subtitle joins the non-null release date, genre and rating with " · ".
                // Example: genre "Drama" and rating "8.1" give "Drama · 8.1"; when the join is
                // blank the text falls back to "Série".
                TvListItem(
                    title = series.name,
                    subtitle = listOfNotNull(series.releaseDate, series.genre, series.rating).joinToString(" · ").ifBlank { "Série" },
                    imageUrl = series.cover,
                    modifier = Modifier.fillMaxWidth(),
                    imageWidth = 68.dp,
                    aspectRatio = 2f / 3f,
                    imageContentScale = ContentScale.Crop,
                    onFocused = remember { ResultsFocusAltAction(resultsFocused) },
                    onClick = remember(nav, series) { SearchSeriesDetailAction(nav, series) },
                )
            }
}

/**
 * Marks the results area as focused when a row gains focus; the other focus action classes below
 * do the same with the same flag.
 */
internal class ResultsFocusAction(
    private val resultsFocused: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
                        resultsFocused.value = true
                    }
}

internal class ResultsFocusAltAction(
    private val resultsFocused: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
                        resultsFocused.value = true
                    }
}

internal class FocusResultsAction(
    private val resultsFocused: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        resultsFocused.value = true
    }
}

internal class SearchMovieAction(
    private val nav: NavHostController,
    private val movie: VodItemEntity,
) : () -> Unit {
    override fun invoke() {
                        nav.navigate(Routes.movie(movie.id))
                    }
}

/**
 * Opens the player for a search channel. A playlist source is added only for Minha TV virtual
 * channels and only when a profile is active.
 */
internal class SearchPlayerAction(
    private val nav: NavHostController,
    private val channel: CanonicalChannelEntity,
    private val profile: State<UserProfileEntity?>,
) : () -> Unit {
    override fun invoke() {
                        // Example: profile id 3 and a virtual channel give "custom:3:my-tv". A
                        // normal channel, or no active profile, gives null, and the player route
                        // is built without a source.
                        val sourceParam = profile.value?.id
                            ?.let { "custom:$it:my-tv" }
                            ?.takeIf { channel.mappingSource == LibraryRepository.MY_TV_VIRTUAL }
                        nav.navigate(Routes.player(channel.id, sourceParam))
                    }
}

internal class SeriesDetailClick(
    private val nav: NavHostController,
    private val series: SeriesItemEntity,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.seriesDetail(series.id))
    }
}

internal class SearchSeriesDetailAction(
    private val nav: NavHostController,
    private val series: SeriesItemEntity,
) : () -> Unit {
    override fun invoke() {
                        nav.navigate(Routes.seriesDetail(series.id))
                    }
}

/**
 * Poster-style row for a movie result; items are cast to VodItemEntity, so other types throw
 * ClassCastException.
 */
class SearchMovieItemContent(
    private val items: List<Any?>,
    private val nav: NavHostController,
    private val resultsFocused: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val movie = items[index] as VodItemEntity
        // The subtitle joins year, genre and rating with " · ", falling back to "Filme" when
        // blank. 0.6666667f is 2/3, the same poster ratio the series rows use.
        TvListItem(
            title = movie.name,
            subtitle = listOfNotNull(movie.year, movie.genre, movie.rating).joinToString(" · ").ifBlank { "Filme" },
            imageUrl = movie.streamIcon,
            modifier = Modifier.fillMaxWidth(),
            logoWidth = 68.dp,
            logoAspectRatio = 0.6666667f,
            contentScale = ContentScale.Crop,
            onFocused = remember { ResultsFocusAction(resultsFocused) },
            onClick = remember(nav, movie) { SearchMovieAction(nav, movie) }
        )
    }
}

/**
 * Dispose result that cancels and then destroys the recognizer. Each call has its own runCatching,
 * so a throwing cancel still lets destroy run.
 */
class SpeechRecognizerDisposable(
    private val scope: DisposableEffectScope,
    private val speechRecognizer: SpeechRecognizer?
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { speechRecognizer?.cancel() }
        runCatching { speechRecognizer?.destroy() }
    }
}

/**
 * Recognition listener that turns listening on at ready and at speech start, and off at end of
 * speech, error and results. Final results go through acceptVoiceResult, and partial results are
 * ignored.
 */
internal class VoiceRecognitionListener(
    private val voiceListening: MutableState<Boolean>,
    private val context: Context,
    private val vm: AppViewModel,
    private val query: MutableState<String>,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
        voiceListening.value = true
    }

    override fun onBeginningOfSpeech() {
        voiceListening.value = true
    }

    override fun onRmsChanged(rmsdB: Float) = Unit

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() {
        voiceListening.value = false
    }

    /**
     * No match, missing permission and speech timeout each get their own message; every other code
     * gets the generic text.
     */
    override fun onError(error: Int) {
        voiceListening.value = false
        val msg = when (error) {
            SpeechRecognizer.ERROR_NO_MATCH -> "Não entendi. Tente falar novamente."
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Permissão de microfone não concedida."
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Nenhuma fala detectada."
            else -> "Não foi possível concluir a busca por voz."
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onResults(result: Bundle?) {
        voiceListening.value = false
        acceptVoiceResult(vm, query, result?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull())
    }

    override fun onPartialResults(partialResults: Bundle?) = Unit

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}

/**
 * Draws one favorite by type. Live items use the channel row with the current program, and movies
 * and series use a 2:3 cropped poster row. Each row's focus callback sets listFocused, and its
 * click opens the matching route.
 */
private class FavoriteItemContent(
    private val items: List<FavoriteResolved>,
    private val vm: AppViewModel,
    private val profile: State<UserProfileEntity?>,
    private val nav: NavHostController,
    private val listFocused: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the caller's list position, so items must be the same list that the
        // lazy list iterates.
        val item = items[index]
        // Subtitles start with the type word, then the non-null details. Example: a movie with
        // genre "Ação", rating "7.5" and no year reads "Filme · Ação · 7.5".
        when (item) {
            is FavoriteResolved.Live ->
                FavoriteChannelListRow(
                    model = vm,
                    entity = item.channel,
                    onFocused = remember { FocusListFromLive(listFocused) },
                    onClick = remember(profile, nav, item) { OpenLiveAction(nav, item, profile) },
                )
            is FavoriteResolved.Vod ->
                TvListItem(
                    title = item.movie.name,
                    subtitle = listOfNotNull(
                        "Filme", item.movie.year, item.movie.genre, item.movie.rating,
                    ).joinToString(" · "),
                    imageUrl = item.movie.streamIcon,
                    modifier = Modifier.fillMaxWidth(),
                    imageHeight = 68.dp,
                    imageAspectRatio = 2f / 3f,
                    contentScale = ContentScale.Crop,
                    onFocus = remember { FocusListFromVod(listFocused) },
                    onClick = remember(nav, item) { OpenVodAction(nav, item) },
                )
            is FavoriteResolved.Series ->
                TvListItem(
                    title = item.series.name,
                    subtitle = listOfNotNull(
                        "Série", item.series.releaseDate, item.series.genre, item.series.rating,
                    ).joinToString(" · "),
                    imageUrl = item.series.cover,
                    modifier = Modifier.fillMaxWidth(),
                    imageHeight = 68.dp,
                    imageAspectRatio = 2f / 3f,
                    contentScale = ContentScale.Crop,
                    onFocus = remember { FocusListFromSeries(listFocused) },
                    onClick = remember(nav, item) { OpenSeriesAction(nav, item) },
                )
        }
    }
}

internal class FocusListFromLive(
    private val listFocused: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        listFocused.value = true
    }
}

internal class FocusListFromSeries(
    private val listFocused: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        listFocused.value = true
    }
}

internal class FocusListFromVod(
    private val listFocused: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        listFocused.value = true
    }
}

/**
 * Player navigation for a live favorite. The resolved item is cast to Live, so passing a movie or
 * series throws ClassCastException.
 */
internal class OpenLiveAction(
    private val nav: NavHostController,
    private val resolvedItem: FavoriteResolved,
    private val profile: State<UserProfileEntity?>,
) : () -> Unit {
    override fun invoke() {
        val currentProfile = profile.value
        val customPlaylistId = currentProfile?.id?.let { "custom:$it:my-tv" }
        // customPlaylistId is null without an active profile, and then the route gets no source
        // even for a virtual channel.
        val item = resolvedItem as FavoriteResolved.Live
        // Virtual "My TV" channels are played from the profile's custom list
        nav.navigate(Routes.player(item.channel.id, if (item.channel.mappingSource == LibraryRepository.MY_TV_VIRTUAL) customPlaylistId else null))
    }
}

/**
 * Casts to Vod and opens the movie route for its id.
 */
internal class OpenVodAction(
    private val nav: NavHostController,
    private val resolvedItem: FavoriteResolved,
) : () -> Unit {
    override fun invoke() = nav.navigate(
        Routes.movie((resolvedItem as FavoriteResolved.Vod).movie.id)
    )
}

/**
 * Casts to Series and opens the series detail route for its id.
 */
internal class OpenSeriesAction(
    private val nav: NavHostController,
    private val resolvedItem: FavoriteResolved,
) : () -> Unit {
    override fun invoke() = nav.navigate(
        Routes.seriesDetail((resolvedItem as FavoriteResolved.Series).series.id)
    )
}

/**
 * Section headers for lazy lists, each showing a single SectionTitle.
 */
internal val tvSectionTitle: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("TV")
}

internal val seriesSectionTitle: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("Séries")
}

internal val moviesSectionTitle: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("Filmes")
}

internal val programmeSectionTitle: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("Programação")
}

/**
 * Maps a list index to a key by applying the key function to the item at that index; an index
 * outside the list throws.
 */
private class SectionKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Key function that returns null for every item.
 */
private val SectionDefaultKey: (Any?) -> Nothing? = { null }
