package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.AppViewModel

class ChannelItemContent(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val manuallyHiddenChannelIds: Set<String>,
    private val myTvMembershipSet: Set<String>,
    private val nav: NavHostController,
    private val profile: State<Any?>,
    private val manuallyHiddenCategoryIds: Set<String>,
    private val categoryNamesById: Map<String, String>,
    private val resultsFocused: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item is assumed to be a CanonicalChannelEntity; any other type throws
        // ClassCastException.
        val ch = items[index] as CanonicalChannelEntity
        // Order matters: the first matching branch wins, so the virtual "MINHA TV" and hidden
        // states take priority over category and membership checks.
        val status = when {
            ch.mappingSource == "MY_TV_VIRTUAL" && manuallyHiddenChannelIds.contains(ch.id) -> "OCULTO · MINHA TV"
            ch.mappingSource == "MY_TV_VIRTUAL" -> "MINHA TV"
            manuallyHiddenChannelIds.contains(ch.id) -> "OCULTO"
            // A blank or missing category name leaves just the prefix, with no trailing " · ".
            ch.originalCategoryId != null && manuallyHiddenCategoryIds.contains(ch.originalCategoryId) ->
                "ORIGEM: CATEGORIA OCULTA" + categoryNamesById[ch.originalCategoryId]?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
            // Only reached when nothing above matched; a channel that is in the membership set and
            // visible gets no status (null).
            !myTvMembershipSet.contains(ch.id) -> "FORA DA MINHA TV"
            else -> null
        }
        SearchChannelListRow(
            vm = vm,
            channel = ch,
            status = status,
            onFocused = remember { ChannelResultsFocusAction(resultsFocused) },
            onClick = remember(nav, ch) { ChannelOpenAction(nav, ch) },
            onLongPress = remember(profile, nav, ch) { ChannelProfileAction(nav, ch, profile) }
        )
    }
}
