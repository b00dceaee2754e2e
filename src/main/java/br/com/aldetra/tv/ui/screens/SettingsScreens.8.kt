package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors

/**
 * Form for creating a profile. The three focus requesters chain D-pad movement downward from the
 * name field to the child toggle to the create button, and back up the same way.
 */
@Composable
private fun ColumnScope.profilesNewProfileSection(
    firstFocus: FocusRequester,
    secondFocus: FocusRequester,
    model: AppViewModel,
    firstFocusRequester: FocusRequester,
    name: MutableState<String>,
    child: MutableState<Boolean>,
) {
    Text("Novo perfil", color = AppColors.textPrimary, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(12.dp))
    TvTextField(profileNameValue(name), remember { { setProfileName(name, it) } }, "Nome", Modifier.fillMaxWidth(), focusRequester = firstFocus, downFocus = secondFocus)
    Spacer(Modifier.height(10.dp))
    TvSettingToggle(
        title = "Perfil infantil",
        subtitle = "Identifica o perfil como infantil; os bloqueios continuam sob seu controle.",
        checked = profileChildFlag(child),
        modifier = Modifier.focusRequester(secondFocus).focusProperties {
            // Explicit up/down targets keep vertical D-pad moves on this field, toggle and button,
            // in that order.
            up = firstFocus
            down = firstFocusRequester
        },
        onCheckedChange = remember { { setProfileChildFlag(child, it) } },
    )
    Spacer(Modifier.height(12.dp))
    FocusButton(
        label = "Criar perfil",
        onClick = remember(model) {
            {
                // Checked again at click time because the lambda reads the name state when it
                // runs. A name of only spaces never creates a profile.
                if (profileNameValue(name).isNotBlank()) {
                    model.createProfile(profileNameValue(name).trim(), profileChildFlag(child))
                    // Clearing both fields after creating leaves the form ready for the next
                    // profile and disables the button until a name is typed.
                    setProfileName(name, "")
                    setProfileChildFlag(child, false)
                }
            }
        },
        modifier = Modifier.focusRequester(firstFocusRequester).focusProperties { up = secondFocus },
        enabled = profileNameValue(name).isNotBlank(),
    )
}

@Composable
private fun ColumnScope.profilesParentalSection(
    model: AppViewModel,
    nav: NavHostController,
) {
    Text("Controle parental", color = AppColors.textPrimary, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(12.dp))
    // The status text and its colour both follow the same hasPin() check.
    Text(
        text = if (model.container.pinManager.hasPin()) "PIN configurado" else "PIN não configurado",
        color = if (model.container.pinManager.hasPin()) AppColors.success else AppColors.warning,
    )
    Text(
        "PIN, categorias bloqueadas e canais individuais são configurados em Conteúdos adultos.",
        modifier = Modifier.padding(top = 6.dp),
        color = AppColors.textSecondary,
    )
    Spacer(Modifier.height(12.dp))
    FocusButton("Configurar conteúdos adultos", remember(nav) { { nav.navigate("adult-content") } })
}
