package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.components.FocusButton

/**
 * Renders row i of the server categories, merging in any local customization.
 */
private class RawCategoryItemContent(
    private val items: List<RawLiveCategoryEntity>,
    private val customByCategory: Map<String, CategoryCustomizationEntity>,
    private val nav: NavHostController
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val category = items[i]
        // With no customization entry, the row shows the server name and counts as visible.
        val custom = customByCategory[category.categoryId]
        // Hidden only when a customization exists and sets hidden to true.
        val state = if (custom?.hidden == true) "OCULTA" else "Visível"
        // A null customName falls back to the server's name.
        val name = custom?.customName ?: category.name
        FocusButton(
            "$name  ·  Servidor  ·  $state",
            remember(nav, category) { categoryOpenRawAction(nav, category) },
            Modifier.fillMaxWidth(),
            compact = true
        )
    }
}
