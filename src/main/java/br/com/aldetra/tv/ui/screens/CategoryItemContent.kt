package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.components.FocusButton

/**
 * Renders row i of the custom categories, labelling each by origin and visibility.
 */
private class CategoryItemContent(
    private val items: List<CustomCategoryEntity>,
    private val nav: NavHostController
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val category = items[i]
        // Only ids ending in ":my-tv" are tagged "Minha TV"; every other custom category is
        // "Personalizada".
        val tag = if (category.id.endsWith(":my-tv")) "Minha TV" else "Personalizada"
        val state = if (category.hidden) "OCULTA" else "Visível"
        FocusButton(
            "${category.name}  ·  $tag  ·  $state",
            remember(nav, category) { categoryOpenAction(nav, category) },
            Modifier.fillMaxWidth(),
            compact = true
        )
    }
}
