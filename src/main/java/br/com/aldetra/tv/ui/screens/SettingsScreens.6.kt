package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Cache-clearing actions for the settings screen; favorites, history and customizations are left
 * untouched.
 */
@Composable
private fun SettingsPanelActions(
    context: Context,
    selectedServer: ServerProfileEntity?,
    scope: CoroutineScope,
    viewModel: AppViewModel,
) {
    SettingsActionRow {
        // The EPG button is only shown with a selected server, because clearEpgCache takes that
        // server as its argument.
        if (selectedServer != null) {
            // Clearing runs in a coroutine on the given scope, so the click returns at once.
            FocusButton("Limpar EPG", onClick = { scope.launch { viewModel.clearEpgCache(selectedServer) } })
        }
        // Any exception from deleting the image_cache folder under cacheDir is discarded by
        // runCatching, so the toast appears whether or not the deletion succeeded.
        FocusButton("Limpar cache de imagens", onClick = { runCatching { context.cacheDir.resolve("image_cache").deleteRecursively() }; Toast.makeText(context, "Cache de imagens limpo", Toast.LENGTH_SHORT).show() })
    }
    Spacer(Modifier.height(8.dp))
    Text("Favoritos, histórico e personalizações não são removidos por estas ações.", color = AppColors.textSecondary)
}

// Confirm button of the restore dialog: closes it, then restores for the user current at click time.
@Composable
private fun RestoreConfirmButton(
    showRestoreDialog: MutableState<Boolean>,
    currentUser: State<UserProfileEntity?>,
    scope: CoroutineScope,
    viewModel: AppViewModel,
) {
    FocusButton("Restaurar", onClick = {
        showRestoreDialog.value = false
        currentUser.value?.let { user -> scope.launch { viewModel.restoreUserDefaults(user) } }
    })
}

@Composable
private fun RestoreDismissButton(showRestoreDialog: MutableState<Boolean>) {
    // Only closes the dialog; no restore is started.
    FocusButton("Cancelar", onClick = { showRestoreDialog.value = false })
}

// Formats an epoch-millis timestamp as a pt-BR date and time.
private fun licenseDate(ms: Long): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(ms))

/**
 * Panel with a title above the caller's content, separated by 12dp.
 */
@Composable
fun SettingsPanel(title: String, content: @Composable ColumnScope.() -> Unit) {
    TvPanel(Modifier.fillMaxWidth()) {
        Text(title, color = AppColors.textPrimary, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/**
 * Buttons spaced 10dp apart and centered vertically.
 */
@Composable
private fun SettingsActionRow(content: @Composable RowScope.() -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
