package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date

// Guide screen: lists the channels of the "Minha TV" category under a header with the
// current time, or an empty message when there are none to show.
@Composable
fun GuideScreen(model: AppViewModel, controller: NavHostController) {
    val channels by model.myTvChannels.collectAsStateWithLifecycle()
    val categories by model.customCategories.collectAsStateWithLifecycle()
    val customizations by model.channelCustomizations.collectAsStateWithLifecycle()
    val technical by model.technical.collectAsStateWithLifecycle()
    val blockedLiveIds by model.blockedLiveChannels.collectAsStateWithLifecycle()
    val blockedCategoryIds by model.blockedCustomCategories.collectAsStateWithLifecycle()
    // The Minha TV category is found by its id suffix; the first match wins, and null means no
    // such category.
    val myTv = remember(categories) { categories.firstOrNull { it.id.endsWith(":my-tv") } }
    val sourceKey = myTv?.let { "custom:${it.id}" }
    val liveBlocked = remember(blockedLiveIds, technical.hideBlockedContent) {
        // Blocked channels are hidden only when the setting is on and a PIN exists; without a PIN
        // every channel stays visible.
        if (technical.hideBlockedContent && model.container.pinManager.hasPin()) blockedLiveIds.toSet() else emptySet()
    }
    val categoryBlocked = remember(myTv?.id, blockedCategoryIds, technical.hideBlockedContent) {
        technical.hideBlockedContent && model.container.pinManager.hasPin() && myTv != null && myTv.id in blockedCategoryIds
    }
    val filteredChannels = remember(channels, customizations, sourceKey, liveBlocked, categoryBlocked) {
        // Shows nothing when the category is missing, hidden or blocked, so the whole category
        // counts as empty.
        if (sourceKey == null || myTv?.hidden == true || categoryBlocked) emptyList() else {
            // A channel without a customization entry counts as visible, since null hidden is not
            // true.
            channels.filter { channel -> customizations.firstOrNull { it.logicalChannelId == channel.id }?.hidden != true && channel.id !in liveBlocked }
        }
    }
    Column(Modifier.fillMaxSize()) {
        MainNav(controller, "live")
        Row(Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) { TvPageHeader("Guia de programação", "Somente os canais da categoria Minha TV.")
            // The time is read during composition, so it shows the time of the last recomposition.
            Spacer(Modifier.weight(1f)); Text(SimpleDateFormat("HH:mm").format(Date()), color = AppColors.primary, style = MaterialTheme.typography.headlineMedium) }
        if (filteredChannels.isEmpty()) EmptyState("Minha TV está vazia", "Atualize a grade ou adicione canais à categoria Minha TV.") else {
            // When ids repeat, later customizations replace earlier ones in the map.
            val customizationMap = remember(customizations) { customizations.associateBy { it.logicalChannelId } }
            LazyColumn(contentPadding = PaddingValues(28.dp, 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // LazyColumn requires unique keys, so channelItemKey must differ for every channel
                // in the list, or composition fails.
                items(filteredChannels.size, key = { channelItemKey(filteredChannels[it]) }) { index ->
                    guideChannelRow(filteredChannels, customizationMap, model, controller, sourceKey, index)
                }
            }
        }
    }
}
