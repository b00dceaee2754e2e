/*
 * Holds the app-wide state as StateFlows, collected eagerly in viewModelScope over the library's
 * flows. It forwards user actions to the library, the settings and the database in launched
 * coroutines. Server-scoped lists follow the active server and profile-scoped lists follow the
 * active profile; flatMapLatest switches their source whenever the active id changes. Long
 * operations and search report through their own MutableStateFlows, and sync and search each keep
 * one job so that a new call cancels the previous one. Parental unlocks exist only in memory
 * inside this object.
 */
package br.com.aldetra.tv.ui

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavHostController
import br.com.aldetra.tv.AppContainer
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.repository.TechnicalSettings
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The state every screen reads, over the container's parts, and the actions they take. */
@OptIn(ExperimentalCoroutinesApi::class)
class AppViewModel(val container: AppContainer, private val app: Application) : ViewModel() {
    private val library = container.library

    /**
     * Eager sharing starts collecting at construction, so value holds the latest emission even
     * before any screen collects; until the first emission it is initial.
     */
    private fun <T> Flow<T>.state(initial: T): StateFlow<T> = stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    val servers = library.servers().state(emptyList())
    val profiles = library.profiles().state(emptyList())
    /**
     * If several servers are flagged active, the first one wins; if none is flagged, the value is
     * null.
     */
    val activeServer = servers.map { list -> list.firstOrNull { it.isActive } }.state(null)
    /**
     * Unlike the server, the profile falls back to the first in the list when none is active, so
     * it is null only when there are no profiles.
     */
    val activeProfile = profiles.map { list -> list.firstOrNull { it.isActive } ?: list.firstOrNull() }.state(null)
    val technical = container.settings.technical.state(TechnicalSettings())

    /**
     * With no active server this emits empty; when the id changes, flatMapLatest drops the
     * previous server's flow, so its results stop arriving.
     */
    private fun <T> perServer(empty: T, flow: (String) -> Flow<T>) =
        activeServer.map { it?.id }.flatMapLatest { id -> id?.let(flow) ?: flowOf(empty) }.state(empty)

    private fun <T> perProfile(empty: T, flow: (String) -> Flow<T>) =
        activeProfile.map { it?.id }.flatMapLatest { id -> id?.let(flow) ?: flowOf(empty) }.state(empty)

    val live = perServer(emptyList(), library::liveChannels)
    val liveCategories = perServer(emptyList(), library::liveCategories)
    val categoryCustomizations = perServer(emptyList(), library::categoryCustomizations)
    val movies = perServer(emptyList(), library::movies)
    val series = perServer(emptyList(), library::series)
    val customCategories = perProfile(emptyList(), library::customCategories)
    val channelCustomizations = perProfile(emptyList(), library::channelCustomizations)
    val history = perProfile(emptyList(), library::history)
    val favorites = perProfile(emptyList(), library::favorites)
    /**
     * Needs both ids: if either is missing the list is empty, and a change to either restarts the
     * library flow.
     */
    val myTvChannels = combine(activeProfile.map { it?.id }, activeServer.map { it?.id }) { p, s -> p to s }
        .flatMapLatest { (p, s) -> if (p == null || s == null) flowOf(emptyList()) else library.myTvChannels(p, s) }
        .state(emptyList())
    /**
     * The ids of the channels in myTvChannels, in the same order.
     */
    val myTvSourceLogicalIds = myTvChannels.map { list -> list.map { it.id } }.state(emptyList())

    private val blocks = perProfile(emptyList(), library::blocks)
    /**
     * Each call builds its own StateFlow over blocks, keeping the item ids whose block type equals
     * type; the five flows below split them by kind.
     */
    private fun blocked(type: String) = blocks.map { list -> list.filter { it.type == type }.map { it.itemId } }.state(emptyList())
    val blockedLiveChannels = blocked("LIVE")
    val blockedLiveCategories = blocked("LIVE_CATEGORY")
    val blockedCustomCategories = blocked("CUSTOM_CATEGORY")
    val blockedVodCategories = blocked("VOD_CATEGORY")
    val blockedSeriesCategories = blocked("SERIES_CATEGORY")

    /**
     * Idle, Working, Success or Error of the current server test or sync, read by the screens that
     * show progress.
     */
    private val _operation = MutableStateFlow<OperationState>(OperationState.Idle)
    val operation: StateFlow<OperationState> = _operation.asStateFlow()
    /**
     * The running sync, kept so that a new sync or cancelSync can cancel it.
     */
    private var syncJob: Job? = null

    private val _search = MutableStateFlow(SearchUiState())
    val search: StateFlow<SearchUiState> = _search.asStateFlow()
    /**
     * The running search, cancelled by each new search call.
     */
    private var searchJob: Job? = null

    private val _parentalSessionUnlocks = MutableStateFlow<Set<String>>(emptySet())
    /** Parental unlocks of this session ("<profile id>:PARENTAL_ADMIN"); gone when the app ends or the PIN changes. */
    val parentalSessionUnlocks: StateFlow<Set<String>> = _parentalSessionUnlocks.asStateFlow()
    private val _parentalUnlockRequested = MutableStateFlow(false)
    /** Set when a screen asked to unlock the profile's protected content; the screen asks for the PIN. */
    val parentalUnlockRequested: StateFlow<Boolean> = _parentalUnlockRequested.asStateFlow()

    init {
        // Makes sure a profile (with its "Minha TV") exists from the first start.
        viewModelScope.launch { library.activeProfileId() }
    }

    fun getContext(): Context = app

    fun notify(message: String) {
        Toast.makeText(app, message, Toast.LENGTH_LONG).show()
    }

    // Servers and sync

    /** Tests the login ("Testar e salvar"), saves the server and hands it on; a refusal ends in operation Error. */
    fun addServer(name: String, url: String, user: String, password: String, onSaved: (ServerProfileEntity) -> Unit) =
        testConnection({ library.addServer(name, url, user, password) }, onSaved)

    /** "Editar Servidor": tests the new address and login, then saves them; a refusal ends in operation Error. */
    fun updateServer(serverId: String, url: String, user: String, password: String, onSaved: () -> Unit) =
        testConnection({ library.updateServer(serverId, url, user, password) }) { onSaved() }

    /**
     * Working is set before the launch so progress shows at once. On success, operation goes back
     * to Idle before onSaved runs. Any exception other than cancellation becomes Error with its
     * message or a default text.
     */
    private fun <T> testConnection(save: suspend () -> T, onSaved: (T) -> Unit) {
        _operation.value = OperationState.Working("Testando conexão com o servidor...")
        viewModelScope.launch {
            try {
                val saved = save()
                _operation.value = OperationState.Idle
                onSaved(saved)
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so a cancelled coroutine ends as cancelled and does
                // not show an error.
                throw e
            } catch (e: Exception) {
                _operation.value = OperationState.Error(e.message ?: "Não foi possível conectar ao servidor")
            }
        }
    }

    fun deleteServer(serverId: String) {
        viewModelScope.launch { library.deleteServer(serverId) }
    }

    fun activateServer(serverId: String) {
        viewModelScope.launch { library.activateServer(serverId) }
    }

    fun setRegion(serverId: String, region: String?) {
        viewModelScope.launch { library.setServerRegion(serverId, region) }
    }

    suspend fun selectGeneralRegion(server: ServerProfileEntity, region: String) = library.setServerRegion(server.id, region)

    /** Runs a sync pass, with its progress, count or error in operation. */
    fun sync(serverId: String) {
        // A sync started while another is running cancels the earlier one first; that job rethrows
        // its cancellation and so writes neither Success nor Error.
        syncJob?.cancel()
        _operation.value = OperationState.Working("Preparando sincronização...")
        syncJob = viewModelScope.launch {
            try {
                // Each progress report from the library replaces operation with a Working that
                // carries its step, done and total.
                val count = library.sync(serverId) { _operation.value = OperationState.Working(it.step, it.done, it.total) }
                _operation.value = OperationState.Success(count)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _operation.value = OperationState.Error(e.message ?: "Falha na sincronização")
            }
        }
    }

    fun syncSelectedSources() {
        // Does nothing when there is no active server.
        activeServer.value?.let { sync(it.id) }
    }

    fun cancelSync() {
        // Stops the library's side as well as the coroutine, then sets Idle at once instead of
        // waiting for the job to end.
        library.cancelSync()
        syncJob?.cancel()
        _operation.value = OperationState.Idle
    }

    fun clearOperation() {
        _operation.value = OperationState.Idle
    }

    suspend fun clearEpgCache(server: ServerProfileEntity) = library.clearEpg(server.id)

    // Profiles

    fun createProfile(name: String, avatar: String?, isKids: Boolean) = createProfile(name, isKids)

    fun createProfile(name: String, isKids: Boolean) {
        viewModelScope.launch { library.createProfile(name, isKids) }
    }

    fun activateProfile(profileId: String) {
        viewModelScope.launch { library.activateProfile(profileId) }
    }

    fun selectProfile(profile: UserProfileEntity) = activateProfile(profile.id)

    suspend fun restoreUserDefaults(profile: UserProfileEntity) = library.resetCustomizations(profile.id)

    // Settings

    fun updateSettings(settings: TechnicalSettings) {
        viewModelScope.launch { container.settings.update(settings) }
    }

    // Channels and categories

    suspend fun mergeChannels(targetId: String, sourceId: String) = library.mergeChannels(targetId, sourceId)

    fun createCategory(name: String) {
        // activeProfileId is awaited first, so the category goes to whichever profile the library
        // reports as active at that moment.
        viewModelScope.launch { library.createCustomCategory(library.activeProfileId(), name) }
    }

    suspend fun saveCustomCategory(id: String, name: String, hidden: Boolean) {
        // Looks the id up in the active profile's current list; an id that is not there is
        // ignored.
        val category = customCategories.value.firstOrNull { it.id == id } ?: return
        library.updateCustomCategory(category.copy(name = name, hidden = hidden))
    }

    /** Renames a server category; the server's own name clears the rename. */
    suspend fun setCategoryName(serverId: String, categoryId: String, type: String, name: String, originalName: String) {
        // An existing row keeps its other fields; with no row stored, a new one for this server
        // and category is created.
        val stored = container.database.userDao().categoryCustomization(serverId, categoryId)
        // A blank or unchanged name becomes null and clears the rename: with originalName
        // "Filmes", the name " Filmes " trims to "Filmes" and gives null.
        val custom = name.trim().takeIf { it.isNotEmpty() && it != originalName }
        library.setCategoryCustomization((stored ?: CategoryCustomizationEntity(serverProfileId = serverId, rawCategoryId = categoryId)).copy(customName = custom))
    }

    suspend fun setCategoryHidden(serverId: String, categoryId: String, type: String, hidden: Boolean) {
        val stored = container.database.userDao().categoryCustomization(serverId, categoryId)
        // Same merge as setCategoryName: only hidden changes on the stored or new row.
        library.setCategoryCustomization((stored ?: CategoryCustomizationEntity(serverProfileId = serverId, rawCategoryId = categoryId)).copy(hidden = hidden))
    }

    // Search

    /** Searches the active server from two characters on. */
    fun search(query: String, category: String? = null) {
        // The query is stored at once, so the field shows what was typed even when no search runs.
        _search.value = _search.value.copy(query = query)
        searchJob?.cancel()
        val server = activeServer.value
        // Fewer than two characters after trimming, or no active server, clears the results: " a "
        // trims to length 1.
        if (query.trim().length < 2 || server == null) {
            _search.value = SearchUiState(query)
            return
        }
        searchJob = viewModelScope.launch {
            val results = library.search(server.id, query.trim())
            // Results are applied only while the stored query still equals this call's query, so
            // results for an older query are not shown.
            if (_search.value.query == query) _search.value = SearchUiState(query, results)
        }
    }

    // Parental session

    fun unlockParentalSession(key: String) {
        // A key already in the set leaves it unchanged, and any pending unlock request is cleared.
        _parentalSessionUnlocks.value = _parentalSessionUnlocks.value + key
        _parentalUnlockRequested.value = false
    }

    fun refreshParentalAdminSession(key: String) = unlockParentalSession(key)

    fun requestParentalSessionUnlock() {
        _parentalUnlockRequested.value = true
    }

    /**
     * Locks everything unlocked this session and drops any pending request.
     */
    fun clearParentalSessionUnlocks() {
        _parentalSessionUnlocks.value = emptySet()
        _parentalUnlockRequested.value = false
    }

    // Favourites and channel navigation

    /** Adds or removes a favourite (type LIVE, VOD or SERIES) of the active profile. */
    fun toggleFavorite(type: String, itemId: String) {
        // The profile is resolved inside the coroutine, at the time the toggle runs.
        viewModelScope.launch { library.toggleFavorite(library.activeProfileId(), type, itemId) }
    }

    /**
     * Whether the parental gate takes over before a channel opens from a list: never here, because
     * the live player asks for the PIN of a blocked channel itself when it opens.
     */
    fun startChannelWithParentalGate(channel: CanonicalChannelEntity): Boolean = false

    /** REW/FF on a channel: opens the previous or next channel of its category, wrapping round at the ends. */
    fun navigateLiveChannelWithCycle(channel: CanonicalChannelEntity, categoryName: String?, nav: NavHostController, previous: Boolean) {
        // Siblings are the active server's live channels with the same original category id, in
        // the order of live; a null category groups all channels that have none.
        val siblings = live.value.filter { it.originalCategoryId == channel.originalCategoryId }
        val index = siblings.indexOfFirst { it.id == channel.id }
        // A channel not in that list, for example one from another server, opens nothing.
        if (index < 0) return
        // floorMod wraps round: with 5 siblings, previous from index 0 gives 4 and next from index
        // 4 gives 0; a single sibling reopens itself.
        val next = siblings[Math.floorMod(index + if (previous) -1 else 1, siblings.size)]
        // The category key is the original category id prefixed with "server:", or none when the
        // channel has no category; categoryName is not used.
        nav.navigate(Routes.player(next.id, channel.originalCategoryId?.let { "server:$it" }))
    }

    // Settings screens

    /** Drops a pending "Exibir conteúdo protegido" request without locking anything. */
    fun cancelParentalSessionUnlock() {
        // Leaves the set of session unlocks as it is.
        _parentalUnlockRequested.value = false
    }

    // Editor screens

    suspend fun moveVariantToChannel(variantId: Long, targetChannelId: String) = library.moveVariant(variantId, targetChannelId)
}

/**
 * Builds AppViewModel from the container and the Application found in the creation extras;
 * checkNotNull throws if the extras carry no application.
 */
class AppViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because this factory returns an AppViewModel whatever T is asked for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        AppViewModel(container, checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])) as T
}
