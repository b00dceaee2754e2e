package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.FocusLongButton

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
    selectedCategoryLabel: MutableState<String>,
    showCategories: MutableState<Boolean>,
    showChannels: MutableState<Boolean>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(10.dp),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        item {
            CategoryListHeader()
        }
        // The "my TV" category is skipped when either its own hidden flag is set or its id is in
        // hiddenCategoryIds.
        myTvCategory
            ?.takeIf { !it.hidden && it.id !in hiddenCategoryIds }
            ?.let { category ->
                item(key = "custom:${category.id}") {
                    // The "custom:" prefix is what lets a custom and a server category with the
                    // same raw id select different rows. Row keys and selectedCategoryId both use
                    // this prefixed form, so the two must stay in step.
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

        // Keys get a "server:" prefix so that no server id can collide with a custom key in the
        // same LazyColumn, where duplicate keys throw.
        items(serverCategories, key = { "server:${it.categoryId}" }, itemContent = { category ->
            val categoryId = "server:${category.categoryId}"
            val categoryName = category.categoryName
            val categoryCount = countsByCategory.value[category.categoryId] ?: 0
            val selected = selectedCategoryId.value == categoryId
            FocusLongButton(
                text = "$categoryName  $categoryCount",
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
    // Keying rows by channel.id keeps each row's state and focus with its channel when the list
    // changes. Ids must therefore be unique within the list.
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
