package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.Routes

/**
 * Opens the category editor in "custom" mode, addressed by the entity's id.
 */
class CustomCategoryEditorAction(
    private val nav: NavHostController,
    private val c: CustomCategoryEntity
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.categoryEditor("custom", c.id))
    }
}
