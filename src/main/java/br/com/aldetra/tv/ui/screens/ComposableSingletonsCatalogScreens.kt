/*
 * Holds fixed header lambdas for lazy catalog lists. Each has a LazyItemScope receiver, so it can
 * be passed straight in as a lazy list item's content. Being top-level vals, each lambda is one
 * instance shared by every caller.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.aldetra.tv.ui.theme.AppColors

/**
 * Alphabet headers use the smaller labelLarge style with 6.dp padding; category headers use
 * titleMedium with 8.dp.
 */
internal val catalogAlphabetHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
        "A-Z",
        style = MaterialTheme.typography.labelLarge,
        color = AppColors.textSecondary,
        modifier = Modifier.padding(6.dp),
    )
}

internal val catalogCategoriesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
        "Categorias",
        style = MaterialTheme.typography.titleMedium,
        color = AppColors.textSecondary,
        modifier = Modifier.padding(8.dp),
    )
}

/**
 * Matches catalogCategoriesHeader in text, style and padding but is a separate instance, so
 * editing one leaves the other unchanged.
 */
internal val catalogSecondCategoriesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
        "Categorias",
        style = MaterialTheme.typography.titleMedium,
        color = AppColors.textSecondary,
        modifier = Modifier.padding(8.dp),
    )
}

internal val catalogSecondAlphabetHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
        "A-Z",
        style = MaterialTheme.typography.labelLarge,
        color = AppColors.textSecondary,
        modifier = Modifier.padding(6.dp),
    )
}
