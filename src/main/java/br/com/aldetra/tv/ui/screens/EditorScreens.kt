package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.LoadingState

// Channel editor: loads the channel, its customization, EPG ids, variants and block state,
// then builds the editor list.
@Composable
fun ChannelEditorScreen(model: AppViewModel, controller: NavHostController, channelId: String) {
    val profileState = model.activeProfile.collectAsStateWithLifecycle()
    val customCategoriesState = model.customCategories.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val channelState = produceState<CanonicalChannelEntity?>(null, channelId) { value = model.container.library.channel(channelId) }
    // Remembered per channel so recomposition does not create a new flow and restart collection.
    val variants = remember(channelId) { model.container.library.variants(channelId) }
    val variantsState = variants.collectAsState(emptyList())
    val profileId = profileState.value?.id
    // Keyed on profile id, so switching profiles reloads the customization.
    val customizationState = produceState<ChannelCustomizationEntity?>(null, channelId, profileId) {
        // The active profile is read again when the producer runs
        value = profileState.value?.id?.let { model.container.database.liveDao().customization(it, channelId) }
    }
    // Until the channel loads, this returns a loading view, so none of the state below exists yet
    // and its keys start from the loaded channel.
    val channel = channelState.value ?: return LoadingState("Abrindo editor...")
    val areEqual = channel.mappingSource == "MY_TV_VIRTUAL"
    val list: List<String> = emptyList()
    val serverId = channel.serverId
    val epgState = produceState(list, serverId) { value = model.container.library.availableEpgIds(serverId) }
    val blockedState = remember(profileId, channel.id) { mutableStateOf(false) }
    // State is reset to false on key change and stays false when there is no active profile, since
    // null compares unequal to true.
    LaunchedEffect(profileId, channel.id) { blockedState.value = profileState.value?.id?.let { model.container.library.isBlocked(it, "LIVE", channel.id) } == true }
    val customization = customizationState.value
    val epgOverride = customization?.epgChannelIdOverride
    // Keyed on the stored override, so when the customization arrives or changes, the typed text
    // is replaced by the saved value.
    val epgOverrideState = remember(channel.id, epgOverride) { mutableStateOf(epgOverride.orEmpty()) }
    // Keyed only by channel, so the query survives customization reloads.
    val searchState = remember(channel.id) { mutableStateOf("") }
    val hiddenState = remember(channel.id, customization?.hidden) { mutableStateOf(customization?.hidden == true) }
    val regionState = remember(channel.id, customization?.regionOverride) { mutableStateOf(customization?.regionOverride) }
    val qualityState = remember(channel.id, customization?.qualityOverride) { mutableStateOf(customization?.qualityOverride) }
    val codecState = remember(channel.id, customization?.codecOverride) { mutableStateOf(customization?.codecOverride) }
    val epgIds = epgState.value
    val searchText = searchState.value
    // A blank query yields no suggestions rather than all ids; otherwise at most 20
    // case-insensitive matches, e.g. " sport " matches "SportTV.br".
    val filteredEpgIds = remember(epgIds, searchText) {
        val sequence = searchText.trim()
        if (sequence.isBlank()) emptyList()
        else epgIds.filter { it.contains(sequence, ignoreCase = true) }.take(20)
    }
    val modifier = Modifier.fillMaxSize()
    val values = PaddingValues(horizontal = 28.dp, vertical = 22.dp)
    val vertical = Arrangement.spacedBy(12.dp)
    LazyColumn(modifier = modifier, contentPadding = values, verticalArrangement = vertical) {
        buildEditorList(
            areEqual, channel, profileState, scope, model, hiddenState, regionState, qualityState, codecState, epgOverrideState, controller, variantsState, blockedState, searchState, filteredEpgIds, epgState, customCategoriesState,
            this,
        )
    }
}
