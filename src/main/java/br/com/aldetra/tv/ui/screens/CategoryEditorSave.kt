package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

/**
 * Saves the edited name and visibility, then leaves the screen.
 */
private suspend fun saveCategoryEdit(
    type: String,
    customCategory: CustomCategoryEntity?,
    serverCategory: RawLiveCategoryEntity?,
    serverCustomization: CategoryCustomizationEntity?,
    vm: AppViewModel,
    nav: NavHostController,
    name: MutableState<String>,
    hidden: MutableState<Boolean>,
    server: State<ServerProfileEntity?>
) {
    if (type == "custom") {
        // A null custom category skips the update but still pops the back stack.
        customCategory?.let {
            vm.container.library.updateCustomCategory(it.copy(name = name.value.trim(), hidden = hidden.value))
        }
    } else {
        // Without a server profile or category, this returns before popBackStack, so the screen
        // stays open.
        val serverProfile = server.value ?: return
        val category = serverCategory ?: return
        val custom = serverCustomization
        vm.container.library.setCategoryCustomization(
            CategoryCustomizationEntity(
                id = custom?.id ?: 0,
                serverProfileId = serverProfile.id,
                rawCategoryId = category.categoryId,
                // A custom name is only stored when it differs from the server's name
                customName = name.value.trim().takeIf { it != category.name },
                hidden = hidden.value,
                sortOrder = custom?.sortOrder ?: 0
            )
        )
    }
    // Reached only after the custom update, or after a server customization save.
    nav.popBackStack()
}
