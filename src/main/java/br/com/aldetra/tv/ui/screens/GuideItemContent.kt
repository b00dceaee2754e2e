package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.ui.AppViewModel

// Content of one guide row: applies the channel's custom name and logo, if any.
class GuideItemContent(
    private val items: List<CanonicalChannelEntity>,
    private val customById: Map<String, ChannelCustomizationEntity>,
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val myTvKey: String
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val c = items[index]
        // Channels without an entry in customById get null here and keep their own name and logo.
        val ch = customById[c.id]
        // Each field falls back on its own, so a custom logo without a custom name still shows the
        // original name.
        val displayName = ch?.customName ?: c.displayName
        val logoUrl = ch?.customLogoUrl ?: c.logoUrl
        // Keyed on nav, channel and myTvKey, so the action survives recomposition and is rebuilt
        // only when one of them changes.
        val onActivate = remember(nav, c, myTvKey) { GuideAction(nav, c, myTvKey) }
        GuideRow(vm, c, displayName, logoUrl, onActivate)
    }
}
