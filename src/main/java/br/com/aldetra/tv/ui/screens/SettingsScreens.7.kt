package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel

/**
 * Lists profiles, marks the active one, and lets the user switch, add a profile, or reach source
 * management and sync.
 */
@Composable
fun ProfilesScreen(vm: AppViewModel, nav: NavHostController) {
    // Collection runs only while the lifecycle is at least STARTED, so the cards refresh when the
    // screen comes back into view.
    val profiles by vm.profiles.collectAsStateWithLifecycle()
    val active by vm.activeProfile.collectAsStateWithLifecycle()
    // This form state lives only while the screen stays in composition; leaving the screen
    // discards a name that was typed but not added.
    var name by remember { mutableStateOf("") }
    var kids by remember { mutableStateOf(false) }
    val nameFocus = remember { FocusRequester() }
    val kidsFocus = remember { FocusRequester() }
    val addFocus = remember { FocusRequester() }

    Column(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 26.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { TvPageHeader("Perfis e controle parental", "Favoritos, histórico e continuar assistindo permanecem separados por perfil."); Spacer(Modifier.weight(1f)); FocusButton("Voltar", { nav.popBackStack() }) }
        Spacer(Modifier.height(18.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keying by profile id lets Compose keep each card's state and focus tied to the same
            // profile when the list changes, rather than to its position.
            items(profiles, key = { it.id }) { profile ->
                FocusCard(if (profile.id == active?.id) "${profile.name}  •  Atual" else profile.name, if (profile.isKids) "Perfil infantil" else "Perfil padrão", { vm.selectProfile(profile) }, modifier = Modifier.width(220.dp), contentPadding = 16.dp, focusedScale = 1.025f)
            }
        }
        Spacer(Modifier.height(22.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            TvPanel(Modifier.weight(1f)) {
                SectionTitle("Novo perfil")
                Spacer(Modifier.height(12.dp))
                TvTextField(name, { name = it }, "Nome do perfil", modifier = Modifier.focusRequester(nameFocus))
                Spacer(Modifier.height(14.dp))
                FocusButton(if (kids) "Perfil infantil: Ligado" else "Perfil infantil: Desligado", { kids = !kids }, modifier = Modifier.focusRequester(kidsFocus))
                Spacer(Modifier.height(14.dp))
                // Only the name is cleared after adding; the kids toggle keeps its value, so the
                // next profile starts with the same setting. The second argument is always passed
                // as null here.
                FocusButton("Adicionar perfil", { vm.createProfile(name, null, kids); name = "" }, modifier = Modifier.focusRequester(addFocus))
            }
            TvPanel(Modifier.weight(1f)) {
                SectionTitle("Dados e sessão")
                Text("Use o gerenciador de fontes para alterar login, senha, URL ou remover uma conta.", color = Color(0xFFCBD5E1), fontSize = TextSecondary, maxLines = 3, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(14.dp))
                FocusButton("Gerenciar fontes", { nav.navigate(TvRoute.Sources.route) })
                Spacer(Modifier.height(10.dp))
                FocusButton("Sincronizar fontes", { vm.syncSelectedSources() })
            }
        }
    }
}
