package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.licensing.LicenseCode
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

// Sync is only offered when a server profile is selected.
@Composable
private fun RowScope.SettingsActionRow(
    controller: NavHostController,
    state: State<ServerProfileEntity?>,
) {
    FocusButton("Servidores", onClick = { controller.navigate("servers") })
    state.value?.let { server ->
        FocusButton("Sincronizar agora", onClick = { controller.navigate(Routes.sync(server.id)) })
    }
    FocusButton("Perfis", onClick = { controller.navigate("profiles") })
}

/**
 * Not composable itself; it adds one lazy-list item whose content is composable.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.CurrentProfileItem(
    state: State<UserProfileEntity?>,
) {
    item {
        SettingsPanel("Perfil atual") {
            CurrentProfileContent(state)
        }
    }
}

@Composable
private fun ColumnScope.CurrentProfileContent(state: State<UserProfileEntity?>) {
    // Reading state.value here makes the text recompose on profile change; null falls back to the
    // default profile label.
    val user = state.value
    Text(
        user?.name ?: "Perfil padrão",
        color = AppColors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        "Favoritos, histórico e continuar assistindo são separados por perfil.",
        color = AppColors.textSecondary,
    )
}

private fun androidx.compose.foundation.lazy.LazyListScope.LicensingSettingsItem(
    model: AppViewModel,
    state: State<LicenseSnapshot>,
) {
    item {
        SettingsPanel("Licenciamento do AldeTra") {
            LicensingSettingsContent(model, state)
        }
    }
}

@Composable
private fun ColumnScope.LicensingSettingsContent(
    model: AppViewModel,
    state: State<LicenseSnapshot>,
) {
    val license = state.value
    // TRIAL and ACTIVE get Portuguese labels; any other code shows its raw enum name, so a new
    // LicenseCode value still renders without a branch here.
    val title = when (license.code) {
        LicenseCode.TRIAL -> "Teste gratuito"
        LicenseCode.ACTIVE -> "Licença ativa"
        else -> license.code.name
    }
    Text(title, color = AppColors.primary, style = MaterialTheme.typography.titleLarge)
    // The spacer sits inside the let, so no gap is left when there is no activation code; the same
    // holds for the expiry date.
    license.activationCode?.let {
        Spacer(Modifier.height(8.dp))
        Text("Código do aparelho", color = AppColors.textSecondary)
        Text(it, color = AppColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
    }
    license.expiresAtEpochMs?.let { ms ->
        Spacer(Modifier.height(8.dp))
        Text("Validade: ${licenseDate(ms)}", color = AppColors.textSecondary)
    }
    // Shown only when the snapshot was marked as coming from cache, as a warning alongside the
    // normal status.
    if (license.fromCache) {
        Spacer(Modifier.height(6.dp))
        Text("Usando validação assinada em cache (grace period).", color = AppColors.warning)
    }
    Spacer(Modifier.height(12.dp))
    // The click only starts a refresh; this panel redraws when the snapshot state changes.
    FocusButton("Verificar licença agora", onClick = {
        model.container.licensing.refreshNow()
    })
    Spacer(Modifier.height(8.dp))
    Text(
        "A licença do aplicativo é independente das credenciais e do servidor Xtream.",
        color = AppColors.textSecondary,
    )
}

private fun androidx.compose.foundation.lazy.LazyListScope.HomePageSettingsItem(
    model: AppViewModel,
    state: State<HomePageSettings?>,
) {
    item {
        SettingsPanel("Página inicial do app") {
            HomePageSettingsContent(model, state)
        }
    }
}
