package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.Routes

/**
 * Opens the category editor in "server" mode, addressed by the entity's categoryId.
 */
class ServerCategoryEditorAction(
    private val nav: NavHostController,
    private val c: RawLiveCategoryEntity
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.categoryEditor("server", c.categoryId))
    }
}
