package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.Routes

/**
 * Opens the category editor in "custom" mode for this category's id.
 */
@Suppress("FunctionName")
internal class CategoriesCustomEditorAction(
    private val nav: NavHostController,
    private val category: CustomCategoryEntity
) : () -> Unit {
    override operator fun invoke() {
        nav.navigate(Routes.categoryEditor("custom", category.id))
    }
}
