package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.data.local.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors

/**
 * Setting the state to null clears the chosen server profile.
 */
private fun clearServerSelection(selectedServerState: MutableState<ServerProfileEntity?>) {
    selectedServerState.value = null
}

@Composable
private fun ServerFormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    focusRequester: FocusRequester,
    previousFocus: FocusRequester?,
    nextFocus: FocusRequester,
    keyboardType: KeyboardType,
    password: Boolean = false
) {
    // Each field has one line, so the D-pad Up/Down keys always move between fields and never
    // between lines of text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { nextFocus.requestFocus() }),
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .focusProperties {
                // These match the preview key handling, so focus search and the key handler agree
                // on the same neighbours.
                down = nextFocus
                previousFocus?.let { up = it }
            }
            .onPreviewKeyEvent { keyEvent ->
                moveServerFormFocus(keyEvent, previousFocus, nextFocus)
            },
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = AppColors.textPrimary,
            unfocusedTextColor = AppColors.textPrimary,
            focusedContainerColor = AppColors.surface,
            unfocusedContainerColor = AppColors.surface,
            cursorColor = AppColors.primary,
            focusedBorderColor = AppColors.focus,
            unfocusedBorderColor = AppColors.divider,
            focusedLabelColor = AppColors.primary,
            unfocusedLabelColor = AppColors.textSecondary,
            focusedPlaceholderColor = AppColors.textMuted,
            unfocusedPlaceholderColor = AppColors.textMuted
        )
    )
}

// Moves focus between form fields on D-pad down/up key presses.
private fun moveServerFormFocus(
    event: KeyEvent,
    previousFocus: FocusRequester?,
    nextFocus: FocusRequester
): Boolean {
    // Only KeyDown moves focus. Reacting to KeyUp as well would move focus twice per press, and
    // returning false lets the release pass through untouched.
    if (event.type != KeyEventType.KeyDown) {
        return false
    }
    return when (event.key) {
        // Down is always consumed, because every field has a next target, including the last one.
        Key.DirectionDown -> {
            nextFocus.requestFocus()
            true
        }

        Key.DirectionUp -> {
            if (previousFocus != null) {
                previousFocus.requestFocus()
                true
            } else {
                // On the first field there is no previous target, so Up is left unconsumed and the
                // default focus search can take focus out of the form.
                false
            }
        }

        else -> false
    }
}

@Composable
fun RegionScreen(vm: AppViewModel, nav: NavHostController, serverId: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        TvPanel(
            modifier = Modifier
                .widthIn(max = 820.dp)
                .fillMaxWidth()
                .padding(28.dp)
        ) {
            // The panel's receiver scope is passed on as `this`, so the content is laid out inside
            // the panel.
            regionPanelContent(vm, serverId, nav, this)
        }
    }
}
