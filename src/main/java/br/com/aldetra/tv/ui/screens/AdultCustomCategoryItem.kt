package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

/**
 * Renders one custom category as a parental block row, found by its lazy-list index.
 */
@Suppress("FunctionName")
internal class AdultCustomCategoryItem(
    private val items: List<CustomCategoryEntity>,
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
        // The index must lie within items, or an IndexOutOfBoundsException is thrown.
        val category = items[index]
        // The profile and PIN states are read here, so changing them recomposes this row.
        ParentalBlockRow(
            vm = vm,
            profileId = profileState.value?.id,
            entityType = "CUSTOM_CATEGORY",
            entityId = category.id,
            displayName = category.name,
            pinConfigured = pinConfiguredState.value,
            parentalAdminAuthorized = parentalAdminAuthorized,
            onTrustedAdminToggle = remember(vm, parentalAdminSessionKey) {
                { vm.refreshParentalAdminSession(parentalAdminSessionKey) }
            }
        )
    }
}
