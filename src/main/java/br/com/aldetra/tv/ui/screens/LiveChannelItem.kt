package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.ui.AppViewModel

/**
 * Renders the channel at index, preferring any customization over the channel's own fields.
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
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val channel = items[index]
        val custom = customById[channel.id]
        // With or without a selected category, the custom number wins when set, else
        // channelNumber.
        val customNumber = category.value?.let { key ->
            if (key.endsWith(":my-tv")) custom?.customNumber ?: channel.channelNumber else custom?.customNumber ?: channel.channelNumber
        } ?: (custom?.customNumber ?: channel.channelNumber)
        // Only the row whose id matches returnChannelId gets listFocusRequester, so focus returns
        // there.
        LiveChannelListRow(
            vm = vm,
            item = channel,
            name = custom?.customName ?: channel.displayName,
            logoUrl = custom?.customLogoUrl ?: channel.logoUrl,
            number = customNumber,
            focusRequester = if (channel.id == returnChannelId) listFocusRequester else null,
            onFocus = remember(channel) { channelFocusAction(channel, focusedChannelId, listFocused) },
            onPreviewEnter = remember { channelListFocusAction(listFocused, showCategories, pendingListFocus) },
            onPreviewCategoryNav = remember(nav, channel) {
                // Rebuilt when nav or channel changes; category is passed as the state holder, not
                // its current value.
                channelCategoryAction(nav, channel, category)
            },
            onPreviewInfo = remember(nav, channel) { channelInfoAction(nav, channel) },
        )
    }
}
