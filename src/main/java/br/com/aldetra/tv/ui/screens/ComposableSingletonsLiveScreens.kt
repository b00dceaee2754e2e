package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.aldetra.tv.ui.theme.AppColors

internal val blockedContentTitle: @Composable () -> Unit = {
            Text("Conteúdo bloqueado")
        }

/**
 * Same text and style as the catalog categories headers, but defined separately, so changes are
 * not shared.
 */
internal val liveCategoriesHeader: @Composable LazyItemScope.() -> Unit = {
                        Text(
                            "Categorias",
                            style = MaterialTheme.typography.titleMedium,
                            color = AppColors.textSecondary,
                            modifier = Modifier.padding(8.dp),
                        )
}
