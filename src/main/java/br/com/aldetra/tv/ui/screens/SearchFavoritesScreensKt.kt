package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.database.FavoriteEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.SearchUiState
import br.com.aldetra.tv.ui.components.FocusButton
import kotlin.Pair

@Composable
private fun LazyItemScope.favoritesSeriesButton(category: MutableState<String>, showAddDialog: MutableState<Boolean>) {
    // Selecting the "SERIES" filter also resets the add-dialog flag to false whenever this button
    // gains focus, so moving focus onto the tab never leaves that dialog requested.
    FocusButton("Séries", { setFavoritesCategory(category, "SERIES") }, selected = favoritesCategory(category) == "SERIES", onFocused = {
        setFavoritesFlag(showAddDialog, false)
    })
}

/**
 * Emits one row per resolved favorite; each row reads the current profile value when it composes,
 * and its filter callback writes straight into showFilterDialog.
 */
private fun LazyListScope.favoritesListContent(favorites: List<FavoriteResolved>, model: AppViewModel, profile: State<UserProfileEntity?>, router: NavHostController, showFilterDialog: MutableState<Boolean>) {
    items(
        favorites,
        // Prefixed by kind so ids of different favorite types never share a key
        key = { f ->
            when (f) {
                is FavoriteResolved.Live -> "live:${f.v.id}"
                is FavoriteResolved.Vod -> "vod:${f.v.id}"
                is FavoriteResolved.Series -> "series:${f.v.id}"
            }
        }
    ) { item ->
        FavoriteRow(favorite = item, model = model, profile = favoritesUserProfile(profile), router = router, showFilter = { setFavoritesFlag(showFilterDialog, it) })
    }
}

/**
 * Thin readers that unwrap a State to its current value; calling one inside a composable still
 * subscribes that scope to the state, the same as reading .value inline.
 */
private fun searchUiState(state: androidx.compose.runtime.State<SearchUiState>) = state.value
private fun technicalSettings(state: androidx.compose.runtime.State<TechnicalSettings>) = state.value
private fun serverProfile(state: androidx.compose.runtime.State<ServerProfileEntity?>) = state.value
fun userProfile(state: androidx.compose.runtime.State<UserProfileEntity?>) = state.value
private fun searchHistory(state: androidx.compose.runtime.State<List<String>>) = state.value
private fun searchTags(state: androidx.compose.runtime.State<List<String>>) = state.value
private fun searchGenres(state: androidx.compose.runtime.State<List<String>>) = state.value
private fun searchProviders(state: androidx.compose.runtime.State<List<String>>) = state.value
private fun channelCustomizations(state: androidx.compose.runtime.State<List<ChannelCustomizationEntity>>) = state.value
private fun categoryCustomizations(state: androidx.compose.runtime.State<List<CategoryCustomizationEntity>>) = state.value
private fun rawLiveCategories(state: androidx.compose.runtime.State<List<RawLiveCategoryEntity>>) = state.value
/**
 * Writers replace the whole value, so a repeated equal value leaves observers with nothing new to
 * react to.
 */
private fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }
private fun searchResultNames(state: androidx.compose.runtime.State<List<String>>) = state.value
/**
 * The pair holds two programme entries for a channel, and either side may be null when no entry is
 * available.
 */
private fun searchChannelEpg(state: androidx.compose.runtime.State<Pair<EpgProgramEntity?, EpgProgramEntity?>>) = state.value
private fun favoriteChannelEpg(state: androidx.compose.runtime.State<Pair<EpgProgramEntity?, EpgProgramEntity?>>) = state.value
private fun favoriteEntities(state: androidx.compose.runtime.State<List<FavoriteEntity>>) = state.value
fun favoritesUserProfile(state: androidx.compose.runtime.State<UserProfileEntity?>) = state.value
private fun favoritesTechnicalSettings(state: androidx.compose.runtime.State<TechnicalSettings>) = state.value
private fun favoritesServerProfile(state: androidx.compose.runtime.State<ServerProfileEntity?>) = state.value
private fun favoritesSuggestions(state: androidx.compose.runtime.State<List<String>>) = state.value
private fun favoritesRecent(state: androidx.compose.runtime.State<List<String>>) = state.value
private fun favoritesGenres(state: androidx.compose.runtime.State<List<String>>) = state.value
private fun favoritesTags(state: androidx.compose.runtime.State<List<String>>) = state.value
private fun setFavoritesCategory(state: MutableState<String>, value: String) { state.value = value }
private fun favoriteResolvedList(state: androidx.compose.runtime.State<List<FavoriteResolved>>) = state.value
