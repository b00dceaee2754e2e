package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.ParentalActionButton
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors

// PIN form and its actions of the AdultContentScreen settings, and the lazy item
// that hosts the protected-content panel.

@Composable
private fun ColumnScope.PinSettingsContent(configured: MutableState<Boolean>, pin: MutableState<String>, confirm: MutableState<String>, pinManager: PinManager, context: Context, model: AppViewModel) {
    Text(text = if (configured.value) "PIN configurado" else "Nenhum PIN configurado", color = if (configured.value) AppColors.success else AppColors.warning, style = MaterialTheme.typography.titleMedium)
    Text("Em instalações novas, o PIN inicial é 1234. Recomendamos alterá-lo.", color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Both fields keep only digits and stop at 8, so a pasted "12a345678901" becomes
        // "12345678".
        TvTextField(pin.value, { pin.value = it.filter { c -> c.isDigit() }.take(8) }, if (configured.value) "Novo PIN" else "PIN", visualTransformation = PasswordVisualTransformation(), modifier = Modifier.weight(1f))
        TvTextField(confirm.value, { confirm.value = it.filter { c -> c.isDigit() }.take(8) }, "Confirmar PIN", visualTransformation = PasswordVisualTransformation(), modifier = Modifier.weight(1f))
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        if (configured.value) {
            // Enabled only while both fields hold 4 to 8 digits; whether they match is not checked
            // here.
            ParentalActionButton("Alterar PIN", pinManager, { saveNewPin(context, pin, confirm, pinManager, model, configured) }, enabled = pin.value.length in 4..8 && confirm.value.length in 4..8)
            ParentalActionButton("Remover PIN", pinManager, {
                // Clears the session unlocks and both typed fields together with the PIN, so an
                // unlock granted under the removed PIN does not carry over to the next one.
                pinManager.clear(); configured.value = false; pin.value = ""; confirm.value = ""; model.clearParentalSessionUnlocks()
                Toast.makeText(context, "PIN removido; os bloqueios ficam inativos até definir outro PIN", Toast.LENGTH_LONG).show()
            })
        } else {
            // Without a PIN, setting one is the only action; removal is offered only once
            // configured.
            FocusButton("Definir PIN", { saveNewPin(context, pin, confirm, pinManager, model, configured) }, enabled = pin.value.length in 4..8 && confirm.value.length in 4..8)
        }
    }
}

@Composable
private fun LazyItemScope.PinProtectedContentItem(model: AppViewModel, configured: State<Boolean>, adultContentAllowed: Boolean) {
    SettingsPanel("Exibição de conteúdo protegido") {
        // Without a configured PIN no unlock button is offered, so protected content stays hidden.
        if (configured.value) {
            Text(
                if (adultContentAllowed) "Bloqueios infantis e para adolescentes estão desativados nesta conta até a sessão ser bloqueada manualmente."
                else "Conteúdo infantil e para adolescentes continua escondido até aplicar o PIN.",
                color = if (adultContentAllowed) AppColors.success else AppColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            // One button toggles the state: when unlocked it relocks at once; otherwise it asks
            // for the PIN for this profile's current lock.
            FocusButton(
                label = if (adultContentAllowed) "Bloquear agora" else "Exibir conteúdo protegido",
                onClick = {
                    if (adultContentAllowed) model.clearParentalSessionUnlocks() else model.requestParentalSessionUnlock()
                },
                detail = if (adultContentAllowed) "Protege imediatamente este conteúdo novamente"
                else "Solicita o PIN apenas para o bloqueio atual deste perfil"
            )
        } else {
            Text(
                "O PIN não foi configurado corretamente. Conteúdo infantil e para adolescentes continua escondido.",
                color = AppColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
