/*
 * Supplies fixed editor pieces as shared top-level composable lambdas: a receiver-less Automático
 * label, plus a header and a spacer typed as lazy list item content.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.aldetra.tv.ui.theme.AppColors

internal val automaticLabel: @Composable () -> Unit = {
        Text("Automático", color = AppColors.textPrimary)
}

/**
 * Only top (13.dp) and end (4.dp) padding are set; start and bottom stay zero.
 */
internal val addToHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
        "Adicionar em:",
        modifier = Modifier.padding(top = 13.dp, end = 4.dp),
        color = AppColors.textSecondary,
    )
}

/**
 * As a list item, this 24.dp gap scrolls with the content instead of staying fixed on screen.
 */
internal val editorBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
}
