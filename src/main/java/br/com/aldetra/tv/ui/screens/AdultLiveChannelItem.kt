package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

/**
 * Renders one live channel as a parental block row, reading the item at the given lazy-list index.
 */
@Suppress("FunctionName")
internal class AdultLiveChannelItem(
    private val items: List<CanonicalChannelEntity>,
    private val customById: Map<String, ChannelCustomizationEntity>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String?,
    private val profileState: State<UserProfileEntity?>,
    private val pinConfiguredState: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val row = items[index]
        // A non-null custom name from the channel's customization wins; otherwise the channel's
        // own display name is shown.
        val customName = customById[row.id]?.customName ?: row.displayName
        // The remember keys mean the toggle callback is rebuilt only when the view model or
        // session key changes.
        ParentalBlockRow(
            vm = vm,
            profileId = profileState.value?.id,
            entityType = "LIVE",
            entityId = row.id,
            displayName = customName,
            pinConfigured = pinConfiguredState.value,
            parentalAdminAuthorized = parentalAdminAuthorized,
            onTrustedAdminToggle = remember(vm, parentalAdminSessionKey) {
                { vm.refreshParentalAdminSession(parentalAdminSessionKey) }
            }
        )
    }
}
