package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity

// Builds the ordered list of channels shown for a given category key, applying
// the user's hidden flags, custom numbering and custom membership.
fun channelsForCategory(
    channels: List<CanonicalChannelEntity>,
    customizations: List<ChannelCustomizationEntity>,
    categoryCustomizations: List<CategoryCustomizationEntity>,
    customMembership: List<String>,
    categoryKey: String?
): List<CanonicalChannelEntity> {
    val byId = customizations.associateBy { it.logicalChannelId }
    val hiddenIds = customizations.filter { it.hidden }.map { it.logicalChannelId }.toSet()
    val hiddenCategoryIds = categoryCustomizations.filter { it.hidden }.map { it.categoryId }.toSet()
    val membership = customMembership.toSet()
    // A duplicated id keeps its last index, e.g. ["a","b","a"] gives a→2, so "a" sorts after "b".
    val membershipOrder = customMembership.withIndex().associate { it.value to it.index }
    // Hidden channels and channels in hidden categories are dropped for every key, including null.
    val filtered = channels.filter { it.id !in hiddenIds && it.originalCategoryId !in hiddenCategoryIds }
        .filter { channel ->
            when {
                categoryKey == null -> true
                // "server:12" matches originalCategoryId "12".
                categoryKey.startsWith("server:") -> channel.originalCategoryId == categoryKey.removePrefix("server:")
                categoryKey.startsWith("custom:") -> channel.id in membership
                else -> true
            }
        }
    return if (categoryKey?.startsWith("custom:") == true) {
        filtered.sortedWith(compareBy<CanonicalChannelEntity> { membershipOrder[it.id] ?: Int.MAX_VALUE }.thenBy { it.displayName })
    } else {
        // A custom number overrides the channel's own number. Channels with neither sort last, and
        // equal numbers fall back to name order.
        filtered.sortedWith(compareBy<CanonicalChannelEntity> { byId[it.id]?.customNumber ?: it.channelNumber ?: Int.MAX_VALUE }.thenBy { it.displayName })
    }
}
