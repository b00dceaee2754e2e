package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.delay

@Composable
fun ServerListScreen(vm: AppViewModel, nav: NavHostController) {
    val servers by vm.servers.collectAsStateWithLifecycle()
    val operation by vm.operation.collectAsStateWithLifecycle()
    // Read only on first composition; the unkeyed remember keeps this value even after the server
    // list later fills or empties.
    var adding by remember { mutableStateOf(servers.isEmpty()) }
    var editingServer by remember { mutableStateOf<ServerProfileEntity?>(null) }
    // Form text survives recomposition only; plain remember loses it on configuration change.
    val name = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val userOrServer = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val nameFocus = remember { FocusRequester() }
    val addButtonFocusRequester = remember { FocusRequester() }
    val portalFocusRequester = remember { FocusRequester() }
    val m3uFocusRequester = remember { FocusRequester() }
    val xtreamFocusRequester = remember { FocusRequester() }

    // Restarts whenever adding changes; if it turns false within the delay, the pending focus
    // request is cancelled.
    LaunchedEffect(adding) {
        if (adding) {
            // Give the form a moment to compose before focusing the name field.
            delay(80)
            nameFocus.requestFocus()
        }
    }

    // Because verticalScroll lets content grow, maxHeight inside this box is unbounded, so sizing
    // must rely on width.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
    }

    // Shown while a server profile is selected.
    editingServer?.let { entity ->
        AlertDialog(
            onDismissRequest = { editingServer = null },
            confirmButton = {},
            dismissButton = {},
            title = { Text("Editar Servidor") },
            text = {},
            containerColor = AppColors.surface,
            titleContentColor = AppColors.textPrimary,
            textContentColor = AppColors.textSecondary
        )
    }
}
