package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.FocusListButton
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors

// Panel for creating a new custom category from the typed name.
@Composable
private fun ColumnScope.newCategoryPanel(model: AppViewModel, newCategoryName: MutableState<String>) {
    Text("Criar categoria personalizada", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TvTextField(
            value = newCategoryName.value,
            onValueChange = { newCategoryName.value = it },
            placeholder = "Nome da categoria",
            modifier = Modifier.weight(1f),
        )
        FocusButton(
            text = "Criar",
            onClick = { createCategoryFrom(model, newCategoryName.value) { newCategoryName.value = "" } },
            enabled = newCategoryName.value.isNotBlank(),
        )
    }
}

/**
 * Checks for a blank name again even though the button is disabled then. The name is trimmed
 * before creating, and the field is cleared only after a category was actually requested, so a
 * blank entry changes nothing.
 */
private fun createCategoryFrom(model: AppViewModel, name: String, clear: () -> Unit) {
    if (name.isNotBlank()) {
        model.createCategory(name.trim())
        clear()
    }
}

// Custom categories (if any) come first, followed by the categories reported by the server.
private fun LazyListScope.categoryListContent(
    serverCategories: List<RawLiveCategoryEntity>,
    customCategories: List<CustomCategoryEntity>,
    navController: NavHostController,
    channelCounts: Map<String, Int>,
) {
    if (customCategories.isNotEmpty()) {
        item { Text("Categorias personalizadas", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium) }
        // Keys carry a "custom:" or "server:" prefix so equal ids from the two lists never
        // collide, since LazyList keys must be unique. Sorting by name uses case-sensitive string
        // order, so "Zoo" comes before "abc".
        items(customCategories.sortedBy { it.name }, key = { "custom:${it.id}" }) { category ->
            FocusListButton(
                text = category.name,
                modifier = Modifier.fillMaxWidth(),
                trailing = "${category.itemCount} itens",
                onClick = { navController.navigate(Routes.CustomCategory.createRoute(category.id)) },
            )
        }
    }
    // This header is always shown, even when the server list is empty. The custom header appears
    // only when custom categories exist.
    item { Text("Categorias do servidor", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium) }
    items(serverCategories, key = { "server:${it.categoryId}" }) { category ->
        FocusListButton(
            text = category.categoryName,
            modifier = Modifier.fillMaxWidth(),
            trailing = "${channelCounts[category.categoryId] ?: 0}",
            onClick = { navController.navigate(Routes.ServerCategory.createRoute(category.categoryId)) },
        )
    }
}
