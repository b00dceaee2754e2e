package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.resetTo
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

// Composable content of the sync screen: the progress view while the library updates,
// the completion view, and the small actions they call.

@Composable
private fun ColumnScope.SyncProgressContent(state: OperationState, model: AppViewModel, controller: NavHostController) {
    // Callers must pass a Working state, or this cast throws ClassCastException. After the cast
    // the parameter is smart-cast, so later uses of state.done and state.total compile without
    // another cast.
    val working = state as OperationState.Working
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(38.dp), color = AppColors.primary)
        Spacer(Modifier.width(18.dp))
        Column {
            Text("Atualizando biblioteca", color = AppColors.textPrimary, style = MaterialTheme.typography.headlineMedium)
            Text(working.message, color = AppColors.textSecondary)
        }
    }
    // The bar and counter appear only once a positive total is known. For example, done 30 of
    // total 120 draws a quarter-filled bar.
    if (working.total > 0) {
        Spacer(Modifier.height(20.dp))
        LinearProgressIndicator(
            progress = { state.done.toFloat() / state.total.coerceAtLeast(1) },
            modifier = Modifier.fillMaxWidth(),
            color = AppColors.primary,
            trackColor = AppColors.surfaceAlt
        )
        Spacer(Modifier.height(6.dp))
        Text("${state.done} / ${state.total}", color = AppColors.textMuted, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(20.dp))
    // The sync is cancelled before the screen is popped, so nothing keeps running after leaving.
    FocusButton("Cancelar", { model.cancelSync(); controller.popBackStack() })
}

@Composable
private fun ColumnScope.SyncDoneContent(state: OperationState, model: AppViewModel, controller: NavHostController) {
    Text("Biblioteca pronta", color = AppColors.success, style = MaterialTheme.typography.headlineLarge)
    Spacer(Modifier.height(10.dp))
    // Callers must pass a Success state, or this cast throws.
    Text((state as OperationState.Success).message, color = AppColors.textSecondary)
    Spacer(Modifier.height(24.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // The finished operation is cleared before the back stack is replaced with "live".
        FocusButton("Entrar na TV", { model.clearOperation(); controller.resetTo("live") })
        FocusButton("Ver organização", { controller.navigate("mapping-diagnostics") })
    }
}
