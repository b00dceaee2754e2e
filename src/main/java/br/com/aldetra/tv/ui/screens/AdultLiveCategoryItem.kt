package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

/**
 * Renders one server live category as a parental block row, using the selected server's scope.
 */
@Suppress("FunctionName")
internal class AdultLiveCategoryItem(
    private val items: List<RawLiveCategoryEntity>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String?,
    private val serverState: State<ServerProfileEntity?>,
    private val profileState: State<UserProfileEntity?>,
    private val pinConfiguredState: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // With server id 7 and categoryId "12", the block id is "7:12". With no server, it is just
        // "12".
        val category = items[index]
        // Prefixed with the server id when a server is selected
        val entityId = serverState.value?.let { "${it.id}:${category.categoryId}" } ?: category.categoryId
        // The PIN counts as configured only while a server is selected, so the row is never
        // PIN-gated without one.
        ParentalBlockRow(
            vm = vm,
            profileId = profileState.value?.id,
            entityType = "LIVE_CATEGORY",
            entityId = entityId,
            displayName = category.name,
            pinConfigured = pinConfiguredState.value &&
                serverState.value != null,
            parentalAdminAuthorized = parentalAdminAuthorized,
            onTrustedAdminToggle = remember(vm, parentalAdminSessionKey) {
                { vm.refreshParentalAdminSession(parentalAdminSessionKey) }
            }
        )
    }
}
