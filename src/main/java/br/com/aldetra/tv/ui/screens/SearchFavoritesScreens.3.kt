package br.com.aldetra.tv.ui.screens

import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors

@Composable
fun SearchScreen(
    model: AppViewModel,
    controller: NavHostController,
    openTvGridForProvider: (Long) -> Unit,
) {
    val state by model.search.collectAsState()
    // The field starts from the last searched query and survives configuration changes; later
    // edits stay local until a search is submitted.
    var query by rememberSaveable { mutableStateOf(state.query) }
    var voiceListening by remember { mutableStateOf(false) }
    var selectedProgram by remember { mutableStateOf<Any?>(null) }
    val context = LocalContext.current
    // The recognizer is null when the device offers no speech recognition, and the null is passed
    // on to openTvSpeechRecognizer as is.
    val recognizer = remember {
        if (SpeechRecognizer.isRecognitionAvailable(context)) SpeechRecognizer.createSpeechRecognizer(context) else null
    }
    val navFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }
    val micFocus = remember { FocusRequester() }
    val searchButtonFocus = remember { FocusRequester() }

    // The recognizer is destroyed when it leaves composition or when the key changes, so it does
    // not outlive the screen.
    DisposableEffect(recognizer) {
        onDispose { recognizer?.destroy() }
    }

    // Focus goes to the search field on first composition; a focus request failure is caught so
    // the screen still shows.
    LaunchedEffect(Unit) {
        runCatching { searchFocus.requestFocus() }
    }

    val voiceLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        voiceListening = false
        // Only the first, trimmed recognition result is used; a missing intent, extra or list
        // yields an empty string.
        val recognized = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?.trim()
            .orEmpty()
        // A blank recognition leaves the current query and results untouched.
        if (recognized.isNotBlank()) {
            query = recognized
            model.search(recognized)
        }
    }

    // This sets the listening flag only; openTvSpeechRecognizer decides when to call it.
    val onVoiceStart: () -> Unit = { voiceListening = true }

    val liveResults = state.results.liveChannels
    val movieResults = state.results.movies
    val seriesResults = state.results.series

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Below 900 dp wide, the search field sits above a row of two buttons; otherwise the field
        // and buttons share one row.
        val compact = maxWidth < 900.dp
        val gutter = if (compact) 18.dp else 28.dp

        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            // Reselecting search in the nav clears any program chosen from the EPG results.
            MainNav(controller, "search", navFocus) { selectedProgram = null }

            if (compact) {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = gutter, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    TvTextField(
                        value = query,
                        onValueChange = { value ->
                            query = value
                        },
                        placeholder = "Buscar TV, EPG, filmes e séries",
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            model.search(query)
                        }),
                        focusRequester = searchFocus,
                        // Moving on from the field goes to "Buscar" once there is text, otherwise to the mic.
                        nextFocusRequester = if (query.isNotBlank()) searchButtonFocus else micFocus,
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // "Buscar" is enabled only when the query has non-blank text, matching the
                        // field's next-focus target.
                        FocusButton(
                            "Buscar",
                            { model.search(query) },
                            Modifier.weight(1f).focusRequester(searchButtonFocus),
                            query.isNotBlank(),
                        )
                        FocusButton(
                            if (voiceListening) "🎙 Ouvindo..." else "🎙 Voz",
                            {
                                openTvSpeechRecognizer(
                                    recognizer = recognizer,
                                    onStart = onVoiceStart,
                                    context = context,
                                    launcher = voiceLauncher,
                                )
                            },
                            Modifier.weight(1f).focusRequester(micFocus),
                        )
                    }
                }
            } else {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = gutter, vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TvTextField(
                        value = query,
                        onValueChange = { value ->
                            query = value
                        },
                        placeholder = "Buscar TV, EPG, filmes e séries",
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            model.search(query)
                        }),
                        focusRequester = searchFocus,
                        nextFocusRequester = if (query.isNotBlank()) searchButtonFocus else micFocus,
                    )
                    FocusButton(
                        "Buscar",
                        { model.search(query) },
                        Modifier.focusRequester(searchButtonFocus),
                        query.isNotBlank(),
                    )
                    FocusButton(
                        if (voiceListening) "🎙 Ouvindo..." else "🎙 Voz",
                        {
                            openTvSpeechRecognizer(
                                recognizer = recognizer,
                                onStart = onVoiceStart,
                                context = context,
                                launcher = voiceLauncher,
                            )
                        },
                        Modifier.focusRequester(micFocus),
                    )
                }
            }

            if (state.loading) {
                LinearProgressIndicator(
                    Modifier.fillMaxWidth().padding(horizontal = gutter),
                    color = AppColors.primary,
                    trackColor = AppColors.surfaceAlt,
                )
            }

            // Only the four result lists count; the loading flag is checked separately, so an
            // empty result set shows the empty state only after loading ends.
            val noRemoteResult = liveResults.isEmpty() &&
                movieResults.isEmpty() &&
                seriesResults.isEmpty() &&
                state.results.programs.isEmpty()
            val hasResults = !noRemoteResult

            // The hint is driven by the query stored in the search state, not the local text
            // field, so typing alone never hides existing results until a search runs.
            if (state.query.isBlank()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                    Text(
                        "Digite ou fale o que você quer encontrar.",
                        Modifier.padding(top = 26.dp),
                        color = AppColors.textSecondary,
                    )
                }
            } else if (!state.loading && !hasResults) {
                EmptyState("Nenhum resultado", "Nada encontrado para “${state.query}”.")
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = gutter, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
                ) {
                    if (liveResults.isNotEmpty()) {
                        item {
                            SectionHeader(
                                "TV ao Vivo",
                                if (liveResults.size >= 20) "Top 20" else "${liveResults.size} resultados",
                            )
                        }
                        // Keys are prefixed by type so a channel, movie and series with the same
                        // id never collide in the same LazyColumn.
                        items(liveResults, key = { "tv_${it.id}" }) { channel ->
                            ListTile(
                                title = channel.name,
                                subtitle = channel.group,
                                leading = "📡",
                                onClick = { controller.navigate("tv") },
                            )
                        }
                    }
                    if (movieResults.isNotEmpty()) {
                        item(key = "filmes_header") { SectionHeader("Filmes", "") }
                        items(movieResults, key = { "filme_${it.id}" }) { movie ->
                            ListTile(
                                title = movie.name,
                                subtitle = movie.group,
                                leading = "🎬",
                                onClick = { controller.navigate("movies") },
                            )
                        }
                    }
                    if (seriesResults.isNotEmpty()) {
                        item(key = "series_header") { SectionHeader("Séries", "") }
                        items(seriesResults, key = { "serie_${it.id}" }) { series ->
                            ListTile(
                                title = series.name,
                                subtitle = series.group,
                                leading = "📺",
                                onClick = { controller.navigate("series") },
                            )
                        }
                    }
                    if (state.results.programs.isNotEmpty()) {
                        item(key = "programas_header") { SectionHeader("Programas / EPG", "") }
                        // Programs have no single id, so the key combines channel, start and
                        // title; two entries matching on all three would clash.
                        items(
                            state.results.programs,
                            key = { "programa_${it.channelId}_${it.start}_${it.title}" },
                        ) { program ->
                            ListTile(
                                title = program.title,
                                subtitle = program.channelName,
                                leading = "⏺",
                                onClick = { selectedProgram = program },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun FavoritesScreen(
    model: AppViewModel,
    controller: NavHostController,
    onChannelsChanged: (List<TvStream>) -> Unit,
    onRemoteHubLinked: (TvStream) -> Unit,
) {
    val state by model.home.collectAsState()
    val activeProfile by model.activeProfile.collectAsState()
    // Only an adult profile, checked with an explicit true so a null profile counts as false,
    // triggers the adult filter below.
    val isAdulto = activeProfile?.isAdultProfile == true
    var adultUnlocked by remember { mutableStateOf(false) }
    var profilePinInput by remember { mutableStateOf("") }
    val neutralFocus = remember { FocusRequester() }

    // This reruns when the model or either callback changes; providers are refreshed only when a
    // provider is active but nothing has loaded yet.
    LaunchedEffect(model, onChannelsChanged, onRemoteHubLinked) {
        model.init(onChannelsChanged, onRemoteHubLinked)
        // Any non-empty list counts as loaded, so a refresh is skipped once any content exists.
        val loadedProviders = state.providers.isNotEmpty() ||
            state.channels.isNotEmpty() ||
            state.movies.isNotEmpty() ||
            state.series.isNotEmpty()
        if (state.activeProviderId != null && !loadedProviders) {
            model.refreshProviders()
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val compact = maxWidth < 900.dp
        // Below 430 dp high, the spotlight strip and error panel are hidden and the home switches
        // to its compact layout.
        val tight = maxHeight < 430.dp
        val gutter = if (compact) 20.dp else 34.dp

        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            MainNav(controller, "favorites", neutralFocus) {}

            val referenceChannels = state.channels
            val referenceMovies = state.movies
            val referenceSeries = state.series

            // On an adult profile that is still locked, adult channels are removed before the cap
            // of 100 is applied, so hidden items don't use up slots.
            val homeChannels = remember(activeProfile, isAdulto, adultUnlocked, referenceChannels) {
                val base = if (isAdulto && !adultUnlocked) {
                    referenceChannels.filter { !it.isAdult }
                } else {
                    referenceChannels
                }
                base.take(100)
            }

            // Only channels with a positive remoteId that still exist in the reference list are
            // counted; duplicates collapse in the set.
            val favoriteLiveIds = remember(homeChannels, referenceChannels) {
                homeChannels.mapNotNull { channel ->
                    channel.remoteId.takeIf {
                        it > 0L && referenceChannels.any { source -> source.id == channel.id }
                    }
                }.toSet()
            }

            // Up to 40 channels, 30 series and 30 movies are merged in that order; entries are
            // made unique by id, with the first one kept, and the total is capped at 100.
            val spotlightChannels = remember(referenceChannels, referenceMovies, referenceSeries) {
                listOf(
                    referenceChannels.take(40),
                    referenceSeries.take(30),
                    referenceMovies.take(30),
                ).flatten().distinctBy { it.id }.take(100)
            }

            if (!tight) {
                SpotlightStrip(spotlightChannels, { channel ->
                    val sourceChannel = referenceChannels.firstOrNull { it.id == channel.id }
                    SpotlightPayload(
                        imageUrl = channel.streamUrl.takeIf { it.startsWith("http", true) }
                            ?: channel.logoUrl,
                        badge = "♥ favorito",
                        logoUrl = channel.logoUrl,
                        title = "${channel.remoteId}- ${channel.name}",
                        subtitle = sourceChannel?.categoryName.orEmpty(),
                        meta = "",
                        description = "",
                    )
                }, { channel ->
                    model.markChannelRecent(channel.remoteId)
                }, gutter, state.lastRefreshError)
            }

            if (state.lastRefreshError != null && !tight) ErrorPanel(state.lastRefreshError)

            // The full loading screen appears only while nothing is loaded; a refresh over
            // existing channels keeps the home visible.
            if (state.loading && referenceChannels.isEmpty()) {
                TvLoadingScreen(
                    Modifier.fillMaxSize(),
                    title = "Carregando lista complica",
                    subtitle = "Preparando canais, filmes e séries da playlist.",
                )
            } else if (referenceChannels.isEmpty() && !compact) {
                // The empty-list notice appears only in wide layouts; in compact layouts an empty
                // list falls through to the home view.
                EmptyState(
                    "Nenhuma lista configurada",
                    "Adicione um provedor M3U ou Xtream no perfil Admin para começar.",
                    if (state.isAdminProfile) {
                        { controller.navigate("profiles") }
                    } else {
                        // Non-admin profiles get no action, so there is no route to the profile
                        // screen from here.
                        null
                    },
                    "Abrir perfis",
                )
            } else {
                YouTubeHome(
                    channels = homeChannels,
                    loading = state.loading,
                    refreshError = state.lastRefreshError,
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = gutter, vertical = 14.dp),
                    showHero = !tight,
                    allChannels = referenceChannels,
                    movies = referenceMovies,
                    series = referenceSeries,
                    adultUnlocked = adultUnlocked,
                    onRequestAdultUnlock = {
                        profilePinInput = ""
                    },
                    onChannelClick = { channel -> model.markChannelRecent(channel.remoteId) },
                    favoriteChannelIds = favoriteLiveIds,
                    onToggleFavorite = { channel ->
                        if (channel.isFavorite) model.removeFavorite(channel)
                        else model.addFavorite(channel)
                    },
                    onVoiceSearchClick = { controller.navigate("search") },
                    onRefreshClick = { model.refreshActiveProvider() },
                    onSettingsClick = { controller.navigate("settings") },
                    compactLayout = compact || tight,
                )
            }
        }
    }

}
