package br.com.aldetra.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.player.PlayerStatus
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.player.SmartPlayerState
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.KeepScreenOnDuringPlayback
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.components.TvListItem
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors
import coil.compose.AsyncImage
import java.text.Normalizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

// The movie and series catalogues: the lists with their A-Z and category panels, the detail
// pages and the players. A category "" is "Todos".

@Composable
fun MoviesScreen(vm: AppViewModel, nav: NavHostController) {
    val movies by vm.movies.collectAsStateWithLifecycle()
    val activeServer by vm.activeServer.collectAsStateWithLifecycle()
    val technical by vm.technical.collectAsStateWithLifecycle()
    val blockedVodCategories by vm.blockedVodCategories.collectAsStateWithLifecycle()
    val serverId = activeServer?.id
    val allCategories by remember(serverId) { serverId?.let(vm.container.library::movieCategories) ?: flowOf(emptyList()) }
        .collectAsStateWithLifecycle(emptyList())
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Saved with the back stack entry, so a detail page returns to the same category and row.
    val category = rememberSaveable { mutableStateOf("") }
    val focusedItemId = rememberSaveable { mutableStateOf("") }
    val savedListIndex = rememberSaveable { mutableIntStateOf(0) }
    val savedListOffset = rememberSaveable { mutableIntStateOf(0) }
    val restoreAfterDetail = rememberSaveable { mutableStateOf(false) }
    val panel = remember { mutableStateOf(CatalogSidePanel.NONE) }
    val listFocused = remember { mutableStateOf(false) }
    val pendingListFocus = remember { mutableStateOf(false) }
    val categoryTransitionReady = remember { mutableStateOf(true) }
    val pendingScrollTop = remember { mutableStateOf(false) }
    val pendingProtectedCategory = remember { mutableStateOf("") }
    val unlockedCategories = remember { mutableStateListOf<String>() }
    val listFocusRequester = remember { FocusRequester() }
    val letterFocusRequester = remember { FocusRequester() }
    val categoryFocusRequester = remember { FocusRequester() }
    val pinManager = vm.container.pinManager
    // Blocked keys are "serverId:categoryId"; with hiding on and a PIN set, blocked categories
    // and their movies are left out, as on the home screen. Otherwise they ask for the PIN.
    val blockedIds = remember(blockedVodCategories, serverId) { blockedVodCategories.mapNotNull { key -> key.takeIf { it.startsWith("$serverId:") }?.removePrefix("$serverId:") }.toSet() }
    val hideBlocked = technical.hideBlockedContent && pinManager.hasPin()
    val lockedCategoryIds = if (pinManager.hasPin()) blockedIds - unlockedCategories.toSet() else emptySet()
    val categories = remember(allCategories, blockedIds, hideBlocked) { allCategories.filter { !hideBlocked || it.categoryId !in blockedIds } }
    val visible = remember(movies, category.value, blockedIds, hideBlocked) {
        movies.filter { (category.value.isEmpty() || it.categoryId == category.value) && (!hideBlocked || it.categoryId == null || it.categoryId !in blockedIds) }
    }
    val letters = remember(visible) { visible.map { catalogLetter(it.name) }.distinct().sorted() }
    val returnIndex = visible.indexOfFirst { it.id == focusedItemId.value }.takeIf { it >= 0 } ?: if (visible.isEmpty()) -1 else 0
    val returnItemId = visible.getOrNull(returnIndex)?.id
    val currentLetter = returnItemId?.let { catalogLetter(visible[returnIndex].name) } ?: letters.firstOrNull().orEmpty()
    CatalogFocusEffects(listState, returnIndex, visible.size, panel.value, { panel.value = CatalogSidePanel.NONE }, listFocused, pendingListFocus, pendingScrollTop, categoryTransitionReady, restoreAfterDetail, savedListIndex, savedListOffset, listFocusRequester, letterFocusRequester, categoryFocusRequester)
    BackHandler(enabled = panel.value != CatalogSidePanel.NONE) { returnToList(panel, pendingListFocus) }
    Column(Modifier.fillMaxSize()) {
        MainNav(nav, "movies")
        Row(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            if (panel.value != CatalogSidePanel.NONE) {
                LazyColumn(Modifier.width(240.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (panel.value == CatalogSidePanel.LETTERS) {
                        item(content = catalogAlphabetHeader)
                        items(letters.size, contentType = LetterItemContentType(LetterItemNoContentType, letters)) {
                            LetterItemContent(letters, visible, focusedItemId, scope, listState, currentLetter, letterFocusRequester, panel, pendingListFocus)(this, it)
                        }
                    } else {
                        item(content = catalogCategoriesHeader)
                        item {
                            FocusButton(
                                "Todos",
                                { requestCategory(emptySet(), pendingProtectedCategory, category, panel, pendingListFocus, categoryTransitionReady, focusedItemId, pendingScrollTop, "") },
                                Modifier.fillMaxWidth(),
                                selected = category.value.isEmpty(),
                                focusRequester = if (category.value.isEmpty()) categoryFocusRequester else null,
                                onRight = remember { SelectLettersPanel(panel) },
                            )
                        }
                        items(categories.size, key = CategoryListKeyLookup({ (it as VodCategoryEntity).categoryId }, categories), contentType = CategoryListContentType(CategoryListDefaultContentType, categories)) {
                            CategoryListItem(categories, lockedCategoryIds, category, focusedItemId, categoryFocusRequester, pendingProtectedCategory, panel, pendingListFocus, categoryTransitionReady, pendingScrollTop)(this, it)
                        }
                    }
                }
            }
            LazyColumn(Modifier.weight(1f).fillMaxHeight(), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (visible.isEmpty()) item { EmptyState("Nenhum filme", "Não há filmes nesta categoria.") }
                items(visible.size, key = MovieItemKey({ it.id }, visible), contentType = MovieItemContentType(MovieItemNoContentType, visible)) {
                    MovieItemContent(visible, returnItemId, listFocusRequester, focusedItemId, savedListIndex, listState, savedListOffset, restoreAfterDetail, nav, listFocused, panel)(this, it)
                }
            }
        }
    }
    if (pendingProtectedCategory.value.isNotEmpty()) {
        CategoryPinDialog(
            pinManager,
            onUnlocked = {
                val unlocked = pendingProtectedCategory.value
                unlockedCategories.add(unlocked)
                pendingProtectedCategory.value = ""
                requestCategory(emptySet(), pendingProtectedCategory, category, panel, pendingListFocus, categoryTransitionReady, focusedItemId, pendingScrollTop, unlocked)
            },
            onDismiss = { pendingProtectedCategory.value = "" },
        )
    }
}

@Composable
fun SeriesScreen(vm: AppViewModel, nav: NavHostController) {
    val series by vm.series.collectAsStateWithLifecycle()
    val activeServer by vm.activeServer.collectAsStateWithLifecycle()
    val technical by vm.technical.collectAsStateWithLifecycle()
    val blockedSeriesCategories by vm.blockedSeriesCategories.collectAsStateWithLifecycle()
    val serverId = activeServer?.id
    val allCategories by remember(serverId) { serverId?.let(vm.container.library::seriesCategories) ?: flowOf(emptyList()) }
        .collectAsStateWithLifecycle(emptyList())
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val category = rememberSaveable { mutableStateOf<String?>("") }
    val focusedItemId = rememberSaveable { mutableStateOf<String?>(null) }
    val savedListIndex = rememberSaveable { mutableIntStateOf(0) }
    val savedListOffset = rememberSaveable { mutableIntStateOf(0) }
    val restoreAfterDetail = rememberSaveable { mutableStateOf(false) }
    val panel = remember { mutableStateOf<CatalogSidePanel?>(CatalogSidePanel.NONE) }
    val listFocused = remember { mutableStateOf(false) }
    val pendingListFocus = remember { mutableStateOf(false) }
    val categoryTransitionReady = remember { mutableStateOf(true) }
    val pendingScrollTop = remember { mutableStateOf(false) }
    val pendingProtectedCategory = remember { mutableStateOf<String?>(null) }
    val unlockedCategories = remember { mutableStateListOf<String>() }
    val listFocusRequester = remember { FocusRequester() }
    val letterFocusRequester = remember { FocusRequester() }
    val categoryFocusRequester = remember { FocusRequester() }
    val pinManager = vm.container.pinManager
    val blockedIds = remember(blockedSeriesCategories, serverId) { blockedSeriesCategories.mapNotNull { key -> key.takeIf { it.startsWith("$serverId:") }?.removePrefix("$serverId:") }.toSet() }
    val hideBlocked = technical.hideBlockedContent && pinManager.hasPin()
    val lockedCategoryIds = if (pinManager.hasPin()) blockedIds - unlockedCategories.toSet() else emptySet()
    val categories = remember(allCategories, blockedIds, hideBlocked) { allCategories.filter { !hideBlocked || it.categoryId !in blockedIds } }
    val visible = remember(series, category.value, blockedIds, hideBlocked) {
        series.filter { (category.value.isNullOrEmpty() || it.categoryId == category.value) && (!hideBlocked || it.categoryId == null || it.categoryId !in blockedIds) }
    }
    val letters = remember(visible) { visible.map { catalogLetter(it.name) }.distinct().sorted() }
    val returnIndex = visible.indexOfFirst { it.id == focusedItemId.value }.takeIf { it >= 0 } ?: if (visible.isEmpty()) -1 else 0
    val returnItemId = visible.getOrNull(returnIndex)?.id
    val currentLetter = returnItemId?.let { catalogLetter(visible[returnIndex].name) } ?: letters.firstOrNull().orEmpty()
    CatalogFocusEffects(listState, returnIndex, visible.size, panel.value, { panel.value = CatalogSidePanel.NONE }, listFocused, pendingListFocus, pendingScrollTop, categoryTransitionReady, restoreAfterDetail, savedListIndex, savedListOffset, listFocusRequester, letterFocusRequester, categoryFocusRequester)
    BackHandler(enabled = panel.value != CatalogSidePanel.NONE) { returnToList(panel, pendingListFocus) }
    Column(Modifier.fillMaxSize()) {
        MainNav(nav, "series")
        Row(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            if (panel.value != CatalogSidePanel.NONE) {
                LazyColumn(Modifier.width(240.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (panel.value == CatalogSidePanel.LETTERS) {
                        item(content = catalogSecondAlphabetHeader)
                        items(letters.size, key = SeriesLetterListKey({ it }, letters), contentType = SeriesLetterListContentType(SeriesLetterListType, letters)) {
                            SeriesLetterListItem(letters, visible, focusedItemId, scope, listState, currentLetter, letterFocusRequester, panel, pendingListFocus)(this, it)
                        }
                    } else {
                        item(content = catalogSecondCategoriesHeader)
                        item {
                            FocusButton(
                                "Todos",
                                { requestCategory(emptySet(), pendingProtectedCategory, category, panel, pendingListFocus, categoryTransitionReady, focusedItemId, pendingScrollTop, "") },
                                Modifier.fillMaxWidth(),
                                selected = category.value.isNullOrEmpty(),
                                focusRequester = if (category.value.isNullOrEmpty()) categoryFocusRequester else null,
                                onRight = remember { OpenLettersPanel(panel) },
                                alignStart = true,
                            )
                        }
                        items(categories.size, key = { categories[it].categoryId }, contentType = SeriesCategoryListContentType(CategoryListDefaultContentType, categories)) {
                            SeriesCategoryListItem(categories, lockedCategoryIds, category, focusedItemId, categoryFocusRequester, pendingProtectedCategory, panel, pendingListFocus, categoryTransitionReady, pendingScrollTop)(this, it)
                        }
                    }
                }
            }
            LazyColumn(Modifier.weight(1f).fillMaxHeight(), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (visible.isEmpty()) item { EmptyState("Nenhuma série", "Não há séries nesta categoria.") }
                items(visible.size, key = SeriesItemKey({ it.id }, visible), contentType = SeriesItemContentType(SeriesItemNoContentType, visible)) {
                    SeriesItemContent(visible, returnItemId, listFocusRequester, focusedItemId, savedListIndex, listState, savedListOffset, restoreAfterDetail, nav, listFocused, panel)(this, it)
                }
            }
        }
    }
    pendingProtectedCategory.value?.let { pending ->
        CategoryPinDialog(
            pinManager,
            onUnlocked = {
                unlockedCategories.add(pending)
                pendingProtectedCategory.value = null
                requestCategory(emptySet(), pendingProtectedCategory, category, panel, pendingListFocus, categoryTransitionReady, focusedItemId, pendingScrollTop, pending)
            },
            onDismiss = { pendingProtectedCategory.value = null },
        )
    }
}

@Composable
fun MovieDetailScreen(vm: AppViewModel, nav: NavHostController, itemId: String) {
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val movie by produceState<VodItemEntity?>(null, itemId) { value = vm.container.library.movie(itemId) }
    val favorite = favorites.any { it.type == "VOD" && it.itemId == itemId }
    Column(Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 24.dp)) {
        val item = movie
        if (item == null) {
            LoadingState()
        } else {
            CatalogDetailHeader(item.name, item.streamIcon, listOfNotNull(item.year, item.genre, item.rating), item.plot) {
                // "Assistir" goes on from where the movie stopped; "Recomeçar" starts it at 0:00.
                FocusButton("Assistir", { nav.navigate(Routes.vodPlayer(itemId)) }, primary = true, autoFocus = true)
                FocusButton("Recomeçar", { nav.navigate(Routes.vodPlayer(itemId, restart = true)) })
                FocusButton("Favoritar", { vm.toggleFavorite("VOD", itemId) }, selected = favorite)
            }
        }
    }
}

@Composable
fun SeriesDetailScreen(vm: AppViewModel, nav: NavHostController, itemId: String) {
    val library = vm.container.library
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val series by produceState<SeriesItemEntity?>(null, itemId) { value = library.seriesItem(itemId) }
    // The episodes come from the panel the first time; a failure leaves the list empty.
    val episodes by produceState(emptyList<EpisodeEntity>(), itemId) { value = runCatching { library.episodes(itemId) }.getOrDefault(emptyList()) }
    val seasons = remember(episodes) { episodes.map { it.seasonNumber }.distinct().sorted() }
    val season = rememberSaveable { mutableIntStateOf(0) }
    LaunchedEffect(seasons) { if (season.intValue !in seasons) seasons.firstOrNull()?.let { season.intValue = it } }
    val seasonEpisodes = remember(episodes, season.intValue) { episodes.filter { it.seasonNumber == season.intValue }.sortedBy { it.episodeNumber } }
    val favorite = favorites.any { it.type == "SERIES" && it.itemId == itemId }
    Column(Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        val item = series
        if (item == null) {
            LoadingState()
        } else {
            CatalogDetailHeader(item.name, item.cover, listOfNotNull(item.releaseDate, item.genre, item.rating), item.plot) {
                FocusButton("Favoritar", { vm.toggleFavorite("SERIES", itemId) }, selected = favorite)
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(seasons.size) { SeasonButtonItem(seasons, season)(this, it) }
            }
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(seasonEpisodes.size, key = SeriesItemKey({ it.id }, seasonEpisodes), contentType = SeriesDetailContentType(SeriesDetailNoContentType, seasonEpisodes)) {
                    EpisodeListItem(seasonEpisodes, nav)(this, it)
                }
            }
        }
    }
}

@Composable
fun VodPlayerScreen(vm: AppViewModel, nav: NavHostController, itemId: String, restart: Boolean) {
    KeepScreenOnDuringPlayback()
    val player = vm.container.player
    val state by player.state.collectAsStateWithLifecycle()
    // From where the movie stopped, or from 0:00 when the route asks for a restart.
    LaunchedEffect(itemId, restart) { player.playMovie(itemId, restart) }
    // Leaving the screen stops playback, which saves where the movie stopped.
    DisposableEffect(player) { VodPlayerDisposableEffect(player) }
    CatalogPlayerView(player, state)
}

@Composable
fun EpisodePlayerScreen(vm: AppViewModel, nav: NavHostController, itemId: String) {
    KeepScreenOnDuringPlayback()
    val player = vm.container.player
    val library = vm.container.library
    val state by player.state.collectAsStateWithLifecycle()
    val technical by vm.technical.collectAsStateWithLifecycle()
    // The episode on screen; autoplay moves on to the next one without leaving the screen.
    var episodeId by rememberSaveable(itemId) { mutableStateOf(itemId) }
    LaunchedEffect(episodeId) { player.playEpisode(episodeId) }
    DisposableEffect(player) { EpisodePlayerDisposable(player) }
    // At the end, "Próximo episódio automático" starts the next episode by season and number.
    LaunchedEffect(state.status, state.itemId) {
        if (state.status != PlayerStatus.Ended || state.itemId != episodeId || !technical.autoplayNextEpisode) return@LaunchedEffect
        val current = library.episode(episodeId) ?: return@LaunchedEffect
        val ordered = library.episodes(current.seriesId).sortedWith(compareBy({ it.seasonNumber }, { it.episodeNumber }))
        ordered.getOrNull(ordered.indexOfFirst { it.id == current.id } + 1)?.let { episodeId = it.id }
    }
    CatalogPlayerView(player, state)
}

/** The full-screen video of the shared player, with the failure message when it fails. */
@Composable
private fun CatalogPlayerView(player: SmartPlayerController, state: SmartPlayerState) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { context -> PlayerView(context).apply { player.attach(this); keepScreenOn = true } },
            modifier = Modifier.fillMaxSize(),
        )
        (state.status as? PlayerStatus.Failed)?.let { Text(it.message, Modifier.align(Alignment.Center), color = Color.White) }
    }
}

/** Poster, name, facts, plot and the page's buttons. */
@Composable
private fun CatalogDetailHeader(title: String, imageUrl: String?, facts: List<String>, plot: String?, actions: @Composable RowScope.() -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        AsyncImage(
            imageUrl?.takeIf { it.isNotBlank() }, title,
            Modifier.height(240.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(AppColors.surfaceRaised),
            contentScale = ContentScale.Crop,
        )
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            TvPageHeader(title, facts.joinToString(" · ").ifBlank { null })
            plot?.takeIf { it.isNotBlank() }?.let { Text(it, color = AppColors.textSecondary, maxLines = 4, overflow = TextOverflow.Ellipsis) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), content = actions)
        }
    }
}

/** Asks for the parental PIN before a locked category opens. */
@Composable
private fun CategoryPinDialog(pinManager: PinManager, onUnlocked: () -> Unit, onDismiss: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Digite o PIN") },
        text = {
            Column {
                TvTextField(
                    pin, { pin = it.filter(Char::isDigit).take(8); wrong = false }, "PIN",
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                if (wrong) Text("PIN incorreto", color = AppColors.error)
            }
        },
        confirmButton = { FocusButton("Confirmar", { if (pinManager.verify(pin)) onUnlocked() else wrong = true }) },
        dismissButton = { FocusButton("Cancelar", onDismiss, secondary = true) },
    )
}

/**
 * The focus and scroll moves of the movie and series lists: back from a detail page at the saved
 * position, to the top after a category change, into the list when asked, into the side panel
 * when it opens; the panel closes once the list has the focus.
 */
@Composable
private fun CatalogFocusEffects(
    listState: LazyListState,
    returnIndex: Int,
    itemCount: Int,
    panel: CatalogSidePanel?,
    closePanel: () -> Unit,
    listFocused: MutableState<Boolean>,
    pendingListFocus: MutableState<Boolean>,
    pendingScrollTop: MutableState<Boolean>,
    categoryTransitionReady: MutableState<Boolean>,
    restoreAfterDetail: MutableState<Boolean>,
    savedListIndex: MutableIntState,
    savedListOffset: MutableIntState,
    listFocusRequester: FocusRequester,
    letterFocusRequester: FocusRequester,
    categoryFocusRequester: FocusRequester,
) {
    LaunchedEffect(itemCount > 0) {
        if (restoreAfterDetail.value && itemCount > 0) {
            listState.scrollToItem(savedListIndex.intValue, savedListOffset.intValue)
            restoreAfterDetail.value = false
            pendingListFocus.value = true
        }
    }
    LaunchedEffect(pendingScrollTop.value, itemCount) {
        if (pendingScrollTop.value) {
            listState.scrollToItem(0)
            pendingScrollTop.value = false
        }
        categoryTransitionReady.value = true
    }
    LaunchedEffect(pendingListFocus.value, categoryTransitionReady.value, returnIndex) {
        if (!pendingListFocus.value || !categoryTransitionReady.value) return@LaunchedEffect
        if (returnIndex >= 0) {
            if (listState.layoutInfo.visibleItemsInfo.none { it.index == returnIndex }) listState.scrollToItem(returnIndex)
            withFrameNanos { }
            runCatching { listFocusRequester.requestFocus() }
        }
        pendingListFocus.value = false
    }
    LaunchedEffect(panel) {
        val requester = when (panel) {
            CatalogSidePanel.LETTERS -> letterFocusRequester
            CatalogSidePanel.CATEGORIES -> categoryFocusRequester
            else -> return@LaunchedEffect
        }
        withFrameNanos { }
        runCatching { requester.requestFocus() }
    }
    LaunchedEffect(listFocused.value) { if (listFocused.value) closePanel() }
}

/** Opens the category, or leaves it pending for the PIN when it is locked. */
private fun requestCategory(
    lockedCategoryIds: Set<String>,
    pendingProtectedCategory: MutableState<in String>,
    selectedCategory: MutableState<in String>,
    panel: MutableState<in CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    categoryTransitionReady: MutableState<Boolean>,
    focusedItemId: MutableState<in String>,
    pendingScrollTop: MutableState<Boolean>,
    category: String,
) {
    if (category in lockedCategoryIds) {
        pendingProtectedCategory.value = category
        return
    }
    selectedCategory.value = category
    focusedItemId.value = ""
    categoryTransitionReady.value = false
    pendingScrollTop.value = true
    returnToList(panel, pendingListFocus)
}

/** Closes the side panel and hands the focus back to the list. */
private fun returnToList(panel: MutableState<in CatalogSidePanel>, pendingListFocus: MutableState<Boolean>) {
    panel.value = CatalogSidePanel.NONE
    pendingListFocus.value = true
}

@JvmName("jumpToMovieLetter")
private fun jumpToLetter(
    visible: List<VodItemEntity>,
    scope: CoroutineScope,
    focusedItemId: MutableState<in String>,
    listState: LazyListState,
    panel: MutableState<in CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    letter: String,
) = jumpToTitle(visible.map { it.id to it.name }, scope, focusedItemId, listState, panel, pendingListFocus, letter)

@JvmName("jumpToSeriesLetter")
private fun jumpToLetter(
    visible: List<SeriesItemEntity>,
    scope: CoroutineScope,
    focusedItemId: MutableState<in String>,
    listState: LazyListState,
    panel: MutableState<in CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    letter: String,
) = jumpToTitle(visible.map { it.id to it.name }, scope, focusedItemId, listState, panel, pendingListFocus, letter)

/** Scrolls to the first title (id to name) under the letter and hands it the focus. */
private fun jumpToTitle(
    titles: List<Pair<String, String>>,
    scope: CoroutineScope,
    focusedItemId: MutableState<in String>,
    listState: LazyListState,
    panel: MutableState<in CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    letter: String,
) {
    val index = titles.indexOfFirst { catalogLetter(it.second) == letter }
    if (index < 0) return
    focusedItemId.value = titles[index].first
    scope.launch { listState.scrollToItem(index) }
    returnToList(panel, pendingListFocus)
}

/** The A-Z letter a title is listed under: its first letter without accents, or "#". */
private fun catalogLetter(name: String): String {
    val first = Normalizer.normalize(name.trim().take(1), Normalizer.Form.NFD).firstOrNull()?.uppercaseChar()
    return if (first != null && first in 'A'..'Z') first.toString() else "#"
}

/**
 * Content of one row in the series list: shows the entry and wires its focus,
 * side-panel and open actions.
 */
internal class SeriesItemContent(
    private val items: List<SeriesItemEntity>,
    private val returnItemId: String?,
    private val listFocusRequester: FocusRequester,
    private val focusedItemId: MutableState<String?>,
    private val savedListIndex: MutableIntState,
    private val listState: LazyListState,
    private val savedListOffset: MutableIntState,
    private val restoreAfterDetail: MutableState<Boolean>,
    private val nav: NavHostController,
    private val listFocused: MutableState<Boolean>,
    private val panel: MutableState<CatalogSidePanel?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // The index must be below items.size, or this throws.
            val series = items[index]
            // Null fields are dropped, so a null rating gives "2020 · Drama". When all three are
            // null the joined text is empty and "Série" is shown.
            val subtitle =
                listOfNotNull(
                        series.releaseDate,
                        series.genre,
                        series.rating,
                        )
                    .joinToString(" · ")
                    .ifBlank { "Série" }
            val title = series.name
            val imageUrl = series.cover
            val modifier = Modifier.fillMaxWidth()
            val height = 68.dp
            // 0.6666667 is 2/3.
            val imageAspectRatio = 0.6666667f
            val imageScale = ContentScale.Crop
            // Only the row whose id equals returnItemId is given listFocusRequester. If no row
            // matches, none is.
            val requester =
                if (series.id == returnItemId) {
                    listFocusRequester
                } else {
                    null
                }

            // Rebuilt when the focus state or the series changes, so a reused slot never writes
            // the previous item's id.
            val onFocusedAction = remember(focusedItemId, series) {
                FocusSeriesItem(series, focusedItemId, listFocused)
            }
            // No keys, so this is created once per slot and kept. Later state objects passed in
            // are not picked up here.
            val onLeftToPanel = remember { LeaveSeriesList(listFocused, panel) }
            // Keyed on every value the open action captures. nav is compared by instance, not by
            // equality.
            val onClick = remember(focusedItemId, series, savedListIndex, listState, savedListOffset, restoreAfterDetail, nav) {
                OpenSeriesDetail(
                    series,
                    listState,
                    nav,
                    focusedItemId,
                    savedListIndex,
                    savedListOffset,
                    restoreAfterDetail,
                )
            }
            TvListItem(
                title,
                subtitle,
                imageUrl,
                modifier,
                height,
                imageAspectRatio,
                imageScale,
                null,
                requester,
                onFocusedAction,
                onLeftToPanel,
                null,
                false,
                onClick,
                null,
            )
    }
}

/**
 * Click action for one category row. It holds all the state it needs, so a row can remember it as
 * a single object.
 */
internal class CategoryRequestClick(
    private val entity: VodCategoryEntity,
    private val lockedCategoryIds: Set<String>,
    private val pendingProtectedCategory: MutableState<String>,
    private val category: MutableState<String>,
    private val panel: MutableState<CatalogSidePanel>,
    private val pendingListFocus: MutableState<Boolean>,
    private val categoryTransitionReady: MutableState<Boolean>,
    private val focusedItemId: MutableState<String>,
    private val pendingScrollTop: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The entity's categoryId goes last. Everything else, including the locked check, is left
        // to requestCategory.
        requestCategory(
            lockedCategoryIds, pendingProtectedCategory, category, panel,
            pendingListFocus, categoryTransitionReady, focusedItemId,
            pendingScrollTop, entity.categoryId
        )
    }
}

/**
 * Click handler for one category entry that carries the shared screen states into requestCategory.
 */
private class SeriesCategoryClick(
    private val category: SeriesCategoryEntity,
    private val lockedCategoryIds: Set<String>,
    private val pendingProtectedCategory: MutableState<String?>,
    private val selectedCategory: MutableState<String?>,
    private val panel: MutableState<CatalogSidePanel?>,
    private val pendingListFocus: MutableState<Boolean>,
    private val categoryTransitionReady: MutableState<Boolean>,
    private val focusedItemId: MutableState<String?>,
    private val pendingScrollTop: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only the category id comes from the entity; the locked set is fixed when the handler is
        // built.
        requestCategory(
            lockedCategoryIds = lockedCategoryIds,
            pendingProtectedCategory = pendingProtectedCategory,
            selectedCategory = selectedCategory,
            panel = panel,
            pendingListFocus = pendingListFocus,
            categoryTransitionReady = categoryTransitionReady,
            focusedItemId = focusedItemId,
            pendingScrollTop = pendingScrollTop,
            category = category.categoryId,
        )
    }
}

/**
 * Binds one letter to the shared list, scroll and focus state. Invoking it hands the jump to
 * jumpToLetter.
 */
internal class JumpToLetter(
    private val letter: String,
    private val visible: List<VodItemEntity>,
    private val scope: CoroutineScope,
    private val focusedItemId: MutableState<String>,
    private val listState: LazyListState,
    private val panel: MutableState<CatalogSidePanel>,
    private val pendingListFocus: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        jumpToLetter(visible, scope, focusedItemId, listState, panel, pendingListFocus, letter)
    }
}

/**
 * Click handler for one letter; it jumps within the series list captured when the handler was
 * built, not any later list.
 */
private class JumpToLetterClick(
    private val letter: String,
    private val visible: List<SeriesItemEntity>,
    private val scope: CoroutineScope,
    private val focusedItemId: MutableState<String?>,
    private val listState: LazyListState,
    private val panel: MutableState<CatalogSidePanel?>,
    private val pendingListFocus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        jumpToLetter(
            visible = visible,
            scope = scope,
            focusedItemId = focusedItemId,
            listState = listState,
            panel = panel,
            pendingListFocus = pendingListFocus,
            letter = letter,
        )
    }
}

/**
 * Hands the panel and the pending list-focus flag to returnToList.
 */
internal class ReturnToList(
    private val panel: MutableState<CatalogSidePanel>,
    private val pendingListFocus: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { returnToList(panel, pendingListFocus) }
}

private class ReturnToListClick(
    private val panel: MutableState<CatalogSidePanel?>,
    private val pendingListFocus: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Delegates to returnToList with the panel and pending list focus states.
     */
    override fun invoke() {
        returnToList(
            panel = panel,
            pendingListFocus = pendingListFocus,
        )
    }
}

private class OpenCategoriesPanel(
    private val panel: MutableState<CatalogSidePanel?>,
) : () -> Unit {
    override fun invoke() {
        // Shares one panel state with the letters panel, replacing it.
        panel.value = CatalogSidePanel.CATEGORIES
    }
}

private class OpenLettersPanel(
    private val panel: MutableState<CatalogSidePanel?>,
) : () -> Unit {
    override fun invoke() {
        // Opening the letters panel replaces whichever panel is shown.
        panel.value = CatalogSidePanel.LETTERS
    }
}

private class LeaveSeriesList(
    private val listFocused: MutableState<Boolean>,
    private val panel: MutableState<CatalogSidePanel?>,
) : () -> Unit {
    /**
     * Leaving the list moves the focus state to the letters panel.
     */
    override fun invoke() {
        listFocused.value = false
        panel.value = CatalogSidePanel.LETTERS
    }
}

private class OpenSeriesDetail(
    private val series: SeriesItemEntity,
    private val listState: LazyListState,
    private val nav: NavHostController,
    private val focusedItemId: MutableState<String?>,
    private val savedListIndex: MutableIntState,
    private val savedListOffset: MutableIntState,
    private val restoreAfterDetail: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Remember the list position so it can be restored after returning from the detail screen
        focusedItemId.value = series.id
        // Index plus offset give the exact scroll position, not just the top row.
        savedListIndex.value = listState.firstVisibleItemIndex
        savedListOffset.value = listState.firstVisibleItemScrollOffset
        // Set before navigating so the list restores the saved position on return.
        restoreAfterDetail.value = true
        nav.navigate(Routes.seriesDetail(series.id))
    }
}

private class FocusSeriesItem(
    private val series: SeriesItemEntity,
    private val focusedItemId: MutableState<String?>,
    private val listFocused: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Records which series has focus and marks the list itself focused.
     */
    override fun invoke() {
        focusedItemId.value = series.id
        listFocused.value = true
    }
}

/**
 * Renders one category row. Clicks, focus and panel changes all go through the shared MutableState
 * objects, so one row updates the whole screen.
 */
private class SeriesCategoryListItem(
    private val items: List<SeriesCategoryEntity>,
    private val lockedCategoryIds: Set<String>,
    private val categoryState: MutableState<String?>,
    private val focusedItemIdState: MutableState<String?>,
    private val categoryFocusRequester: FocusRequester,
    private val pendingProtectedCategoryState: MutableState<String?>,
    private val panelState: MutableState<CatalogSidePanel?>,
    private val pendingListFocusState: MutableState<Boolean>,
    private val categoryTransitionReadyState: MutableState<Boolean>,
    private val pendingScrollTopState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val selectedCategoryId = categoryState.value
        // Locked categories are marked with a padlock in front of their name
        val label = if (lockedCategoryIds.contains(item.categoryId)) "🔒 ${item.name}" else item.name
        // The click handler is rebuilt only when one of these keys changes. A different item or
        // lock set gives a fresh handler.
        val onClick = remember(lockedCategoryIds, categoryState, focusedItemIdState, item) {
            SeriesCategoryClick(
                category = item,
                lockedCategoryIds = lockedCategoryIds,
                pendingProtectedCategory = pendingProtectedCategoryState,
                selectedCategory = categoryState,
                panel = panelState,
                pendingListFocus = pendingListFocusState,
                categoryTransitionReady = categoryTransitionReadyState,
                focusedItemId = focusedItemIdState,
                pendingScrollTop = pendingScrollTopState
            )
        }
        // Remembered without keys, so this row keeps the first handler it built.
        val onOpenLetters = remember { OpenLettersPanel(panelState) }
        FocusButton(
            title = label,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            selected = selectedCategoryId == item.categoryId,
            focusRequester = if (selectedCategoryId == item.categoryId) categoryFocusRequester else null,
            onRight = onOpenLetters,
            alignStart = true
        )
    }
}

/**
 * Renders one letter row. Left opens the categories panel and right moves focus into the list.
 */
private class SeriesLetterListItem(
    private val items: List<String>,
    private val visible: List<SeriesItemEntity>,
    private val focusedItemIdState: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val currentLetter: String,
    private val letterFocusRequester: FocusRequester,
    private val panelState: MutableState<CatalogSidePanel?>,
    private val pendingListFocusState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val letter = items[index]
        // Rebuilt when the visible entries, scope, list state or letter change, so a jump acts on
        // the current list.
        val onLetterClick = remember(visible, focusedItemIdState, coroutineScope, listState, letter) {
            JumpToLetterClick(
                letter = letter,
                visible = visible,
                scope = coroutineScope,
                focusedItemId = focusedItemIdState,
                listState = listState,
                panel = panelState,
                pendingListFocus = pendingListFocusState
            )
        }
        // Remembered without keys, so these handlers keep the panel state captured at first
        // composition.
        val onOpenCategories = remember { OpenCategoriesPanel(panelState) }
        val onOpenList = remember { ReturnToListClick(panelState, pendingListFocusState) }
        FocusButton(
            title = letter,
            onClick = onLetterClick,
            modifier = Modifier.fillMaxWidth(),
            selected = letter == currentLetter,
            focusRequester = if (letter == currentLetter) letterFocusRequester else null,
            onLeft = onOpenCategories,
            onRight = onOpenList
        )
    }
}

/**
 * Renders one season button per index; the index must fall within the season list.
 */
private class SeasonButtonItem(
    private val items: List<Int>,
    private val season: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val seasonNumber = items[i]
        FocusButton(
            text = "Temporada $seasonNumber",
            onClick = remember(season, seasonNumber) { SeriesSeasonSelect(seasonNumber, season) },
            // The button of the currently chosen season is shown as selected
            selected = season.intValue == seasonNumber,
        )
    }
}

private class EpisodeListItem(
    private val items: List<EpisodeEntity>,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val ep = items[i]
        // Episode 3 titled "Pilot" gives "E3 · Pilot".
        val title = "E${ep.episodeNumber} · ${ep.title}"
        // A null duration is dropped, giving "Temporada 2"; otherwise "Temporada 2 · 45:00".
        val subtitle = listOfNotNull(
            "Temporada ${ep.seasonNumber}",
            ep.duration,
        ).joinToString(" · ")
        TvListItem(
            title = title,
            subtitle = subtitle,
            imageUrl = ep.imageUrl,
            modifier = Modifier.fillMaxWidth(),
            height = 126.dp,
            aspectRatio = 16f / 9f,
            contentScale = ContentScale.Crop,
            onClick = remember(nav, ep) { EpisodePlayAction(nav, ep) },
        )
    }
}

/**
 * Maps a lazy-list index to the content type of the category stored there.
 */
private class SeriesCategoryListContentType(
    private val contentType: (SeriesCategoryEntity) -> Any?,
    private val items: List<SeriesCategoryEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

private class SeriesLetterListKey(
    private val key: (Any) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    /**
     * Calls key with the letter at this index. The index must be within items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

private class SeriesLetterListContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    /**
     * Calls contentType with the letter at this index. The index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

// Default content type for the letter list: none
private object SeriesLetterListType : (Any?) -> Nothing? {
    /**
     * Returning null puts every letter row in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

// Maps a list index to the content type of the item at that index
private class SeriesDetailContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the captured list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

// Episode rows declare no content type
private object SeriesDetailNoContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
