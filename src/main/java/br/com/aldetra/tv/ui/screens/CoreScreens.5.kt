package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

// Form for a new server connection; saving navigates to the region screen of the new server.
@Composable
internal fun ServerFormContent(
    compact: Boolean,
    nameFocus: FocusRequester,
    serverFocus: FocusRequester,
    userFocus: FocusRequester,
    passwordFocus: FocusRequester,
    buttonFocus: FocusRequester,
    model: AppViewModel,
    navController: NavHostController,
    profiles: State<List<ServerProfileEntity>>,
    name: MutableState<String>,
    server: MutableState<String>,
    user: MutableState<String>,
    password: MutableState<String>,
    operationState: State<OperationState>
) {
    // Compact layouts use tighter padding.
    Column(
        modifier = Modifier.padding(
            horizontal = if (compact) 20.dp else 32.dp,
            vertical = if (compact) 22.dp else 30.dp
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The heading changes while no server profiles exist yet.
        Text(
            if (serverProfiles(profiles).isEmpty()) "Configure sua primeira conexão" else "Nova conexão",
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            "Use o controle remoto normalmente. As setas ↑ e ↓ navegam entre os campos.",
            color = AppColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(2.dp))
        // Each field gets its own requester plus the previous and next ones, chaining name,
        // server, user, password and button; name has no previous field.
        ServerFormField(
            nameFieldValue(name), { setNameField(name, it) }, "Nome da conexão", "Ex.: Sala, Casa ou Principal",
            nameFocus, null, serverFocus, KeyboardType.Text
        )
        ServerFormField(
            serverFieldValue(server), { setServerField(server, it) }, "Servidor", "http://servidor.com:8080",
            serverFocus, nameFocus, userFocus, KeyboardType.Uri
        )
        ServerFormField(
            userFieldValue(user), { setUserField(user, it) }, "Usuário", "Seu usuário Xtream",
            userFocus, serverFocus, passwordFocus, KeyboardType.Text
        )
        // Password hands focus on to the button, which sends Up back here, closing the loop.
        ServerFormField(
            passwordFieldValue(password), { setPasswordField(password, it) }, "Senha", "Sua senha Xtream",
            passwordFocus, userFocus, buttonFocus, KeyboardType.Password, true
        )
        Spacer(Modifier.height(4.dp))
        // The name is not required to enable saving, but server, user and password must all be
        // non-blank. Navigation to the region screen uses the id of the saved profile passed to
        // the callback.
        FocusButton(
            text = "Testar e salvar",
            onClick = {
                model.addServer(
                    nameFieldValue(name),
                    serverFieldValue(server),
                    userFieldValue(user),
                    passwordFieldValue(password)
                ) { saved ->
                    navController.navigate(Routes.region(saved.id))
                }
            },
            modifier = Modifier
                .focusRequester(buttonFocus)
                .onPreviewKeyEvent { event ->
                    // Up from the button returns to the password field.
                    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                        passwordFocus.requestFocus()
                        // Returning true consumes the Up key so the default focus search does not
                        // also move focus.
                        true
                    } else {
                        // Other keys, including Down and confirm, pass through to the button's
                        // normal handling.
                        false
                    }
                }
                .fillMaxWidth(),
            enabled = serverFieldValue(server).isNotBlank() &&
                userFieldValue(user).isNotBlank() &&
                passwordFieldValue(password).isNotBlank()
        )
        // Only the Working and Error states show a line under the button; any other state shows
        // nothing.
        when (val state = currentOperation(operationState)) {
            is OperationState.Working -> Text(
                state.message,
                Modifier.padding(top = 4.dp),
                color = AppColors.primary
            )
            is OperationState.Error -> Text(
                state.message,
                Modifier.padding(top = 4.dp),
                color = AppColors.error
            )
            else -> Unit
        }
    }
}

@Composable
internal fun ServerRemoveMessage(entity: ServerProfileEntity) {
    Text("A conexão ${entity.name} será removida deste aparelho. Esta ação não altera nada no servidor Xtream.")
}

@Composable
internal fun ServerRemoveButton(model: AppViewModel, entity: ServerProfileEntity, selectedServer: MutableState<ServerProfileEntity?>) {
    // The selection is cleared right after deletion is requested, so nothing still holds the
    // removed entry as selected.
    FocusButton(text = "Remover", onClick = { model.deleteServer(entity.id); setSelectedServer(selectedServer, null) })
}

@Composable
internal fun ServerCancelButton(selectedServer: MutableState<ServerProfileEntity?>) {
    FocusButton(text = "Cancelar", onClick = { cancelServerSelection(selectedServer) })
}
