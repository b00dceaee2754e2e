package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.Routes

/**
 * Opens the category editor in "server" mode, keyed by the server's categoryId.
 */
@Suppress("FunctionName")
internal class CategoriesServerEditorAction(
    private val nav: NavHostController,
    private val category: RawLiveCategoryEntity
) : () -> Unit {
    override operator fun invoke() {
        nav.navigate(Routes.categoryEditor("server", category.categoryId))
    }
}
