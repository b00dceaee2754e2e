package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.FocusChip
import br.com.aldetra.tv.ui.theme.AppColors

// Error panel shown when a sync stops, with retry, diagnostics and back actions.
@Composable
fun SyncErrorContent(
    state: OperationState,
    model: AppViewModel,
    s: String,
    controller: NavHostController
) {
    Column(
        Modifier.padding(horizontal = 30.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Sincronização interrompida",
            color = AppColors.error,
            style = MaterialTheme.typography.headlineLarge
        )
        Spacer(Modifier.height(12.dp))
        // The cast throws ClassCastException unless the caller passes an OperationState.Error, so
        // this panel must only be shown for the Error state.
        Text(
            (state as OperationState.Error).message,
            color = AppColors.textPrimary,
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Os dados já salvos foram preservados. O diagnóstico registra a etapa e o erro técnico.",
            color = AppColors.textSecondary
        )
        Spacer(Modifier.height(22.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Retrying reuses the same s this panel received.
            FocusButton("Tentar novamente", { model.sync(s) })
            FocusButton("Ver diagnóstico", { controller.navigate("diagnostics") })
            FocusButton("Voltar", { controller.popBackStack() })
        }
    }
}

@Composable
fun MainNav(
    nav: NavHostController,
    current: String,
    currentFocusRequester: FocusRequester? = null,
    onItemFocused: (() -> Unit)? = null
) {
    // Each route must match a destination in the nav graph. The list order is the left-to-right
    // tab order.
    val items = listOf(
        "INÍCIO" to "home",
        "TV" to "live",
        "FILMES" to "movies",
        "SÉRIES" to "series",
        "FAVORITOS" to "favorites",
        "BUSCA" to "search",
        "CONFIGURAÇÕES" to "settings"
    )
    Surface(
        color = AppColors.backgroundElevated,
        contentColor = AppColors.textPrimary,
        shadowElevation = 3.dp
    ) {
        LazyRow(
            Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(items) { (label, route) ->
                val selected = current == route
                // The requester is attached only to the chip whose route equals current. If
                // current matches no route, nothing holds it, and calling requestFocus on it then
                // throws.
                val itemModifier = Modifier
                    .then(
                        if (selected && currentFocusRequester != null) {
                            Modifier.focusRequester(currentFocusRequester)
                        } else {
                            Modifier
                        }
                    )
                    .onFocusChanged { state ->
                        if (state.isFocused) {
                            onItemFocused?.invoke()
                        }
                    }

                FocusChip(
                    text = label,
                    selected = selected,
                    modifier = itemModifier
                ) {
                    // Popping up to the start destination with saveState keeps one back-stack
                    // entry per tab. Then launchSingleTop stops a duplicate when the open tab is
                    // chosen again, and restoreState brings back the state that tab saved.
                    nav.navigate(route) {
                        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
        }
    }
}
