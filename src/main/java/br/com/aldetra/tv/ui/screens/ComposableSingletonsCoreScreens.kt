/*
 * Provides fixed Portuguese text lambdas: an empty-state message for the Minha TV category and a
 * server-removal question.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import br.com.aldetra.tv.ui.theme.AppColors

/**
 * The ColumnScope receiver limits use to Column content.
 */
internal val emptyMyTvMessage: @Composable ColumnScope.() -> Unit = {
        Text(
        "A categoria Minha TV está vazia. Sincronize " +
            "ou ajuste a grade em Configurações.",
        color = AppColors.textSecondary,
    )
}

/**
 * Has no receiver, so it fits any plain composable slot.
 */
internal val removeServerTitle: @Composable () -> Unit = {
        Text("Remover servidor?")
}
