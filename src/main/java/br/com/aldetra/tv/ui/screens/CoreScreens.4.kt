package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.delay

// Server list screen: a row of saved servers and a toggle for the add-server form.
@Composable
fun ServerListScreen(
    model: AppViewModel,
    navController: NavHostController,
    servers: State<List<ServerProfileEntity>>,
    isLoading: State<Boolean>
) {
    var showForm by remember { mutableStateOf(false) }
    // The inputs are held here rather than inside serverListForm, so typed text survives closing
    // and reopening the form, which removes serverListForm from composition.
    val isConnecting = remember { mutableStateOf(false) }
    val nameInput = remember { mutableStateOf("") }
    val hostInput = remember { mutableStateOf("") }
    val userInput = remember { mutableStateOf("") }
    val passInput = remember { mutableStateOf("") }
    // One requester per form field plus the save button. They are passed down so serverListForm
    // can chain focus between them; remember keeps the same instances across recompositions.
    val firstField = remember { FocusRequester() }
    val hostField = remember { FocusRequester() }
    val userField = remember { FocusRequester() }
    val passField = remember { FocusRequester() }
    val saveButton = remember { FocusRequester() }

    // Keyed on showForm, so this runs each time the form opens. The 80 ms delay gives the form a
    // frame to compose before focus moves to it. requestFocus throws if firstField is not yet
    // attached, and runCatching keeps that from crashing the screen.
    LaunchedEffect(showForm) {
        if (showForm) {
            delay(80)
            runCatching { firstField.requestFocus() }
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Width breakpoints: under 700 dp the padding is 20 dp, under 1100 dp it is 36 dp,
        // otherwise 56 dp. A 1280 dp screen gets 56 dp on each side.
        val pagePadding = when {
            maxWidth < 700.dp -> 20.dp
            maxWidth < 1100.dp -> 36.dp
            else -> 56.dp
        }
        val compact = maxWidth < 700.dp
        // On a 1280 dp screen the form spans 0.58 of the 1168 dp left after padding, about 677 dp.
        // Below 1200 dp it fills the width, still capped at 760 dp.
        val formWidthFraction = when {
            maxWidth >= 1200.dp -> 0.58f
            else -> 1f
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = pagePadding, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 1080.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "Servidores Xtream",
                    style = MaterialTheme.typography.headlineLarge
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Conecte sua conta para o AldeTra organizar canais, variantes, EPG, filmes e séries.",
                    color = AppColors.textSecondary
                )

                // The card row and the add/close toggle are composed only while at least one
                // server is saved.
                if (servers.value.isNotEmpty()) {
                    Spacer(Modifier.height(22.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Keying by id keeps each card's state and focus attached to its server
                        // when another is removed. Ids must be unique, or LazyRow rejects the
                        // duplicate key.
                        items(servers.value, key = { it.id }) { server ->
                            Card(
                                modifier = Modifier
                                    .width(380.dp)
                                    .height(210.dp),
                                shape = RoundedCornerShape(18.dp),
                                colors = CardDefaults.cardColors(containerColor = AppColors.surface),
                                border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.surfaceAlt),
                                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                            ) {
                                Column(
                                    modifier = Modifier.padding(20.dp),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    Text(
                                        text = server.name,
                                        style = MaterialTheme.typography.titleLarge
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    // A single line keeps a long host from pushing the buttons out
                                    // of the fixed 210 dp card.
                                    Text(
                                        text = server.xtreamHost,
                                        color = AppColors.accentBlue,
                                        maxLines = 1
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    Text(
                                        text = "Usuário: ${server.xtreamUsername}",
                                        color = AppColors.textSecondary
                                    )
                                    Spacer(Modifier.height(18.dp))
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                                    ) {
                                        // isConnecting is shared by every card. One press disables
                                        // Entrar and Remover on all of them, so a second load
                                        // cannot start while the first is navigating.
                                        FocusButton(
                                            text = "Entrar",
                                            modifier = Modifier.weight(1f),
                                            primary = true,
                                            enabled = !isConnecting.value,
                                            onClick = {
                                                isConnecting.value = true
                                                model.loadServer(server)
                                                navController.navigate(Routes.HOME_MENU) {
                                                    // If HOME_MENU is already on top, this avoids
                                                    // stacking a second copy on a repeated press.
                                                    launchSingleTop = true
                                                }
                                            }
                                        )
                                        FocusButton(
                                            text = "Remover",
                                            modifier = Modifier.weight(1f),
                                            primary = false,
                                            enabled = !isConnecting.value,
                                            onClick = { model.removeServer(server) }
                                        )
                                    }
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(18.dp))
                    FocusButton(
                        text = if (showForm) "Fechar formulário" else "Adicionar servidor",
                        onClick = { showForm = !showForm }
                    )
                }
            }

            if (showForm) {
                // A taller gap is used when there are no server cards above the form.
                Spacer(Modifier.height(if (servers.value.isEmpty()) 28.dp else 18.dp))
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(formWidthFraction)
                        .widthIn(max = 760.dp),
                    shape = RoundedCornerShape(24.dp),
                    color = AppColors.surface,
                    tonalElevation = 8.dp,
                    shadowElevation = 12.dp,
                    border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.surfaceAlt)
                ) {
                    serverListForm(
                        compact = compact,
                        firstField = firstField,
                        hostField = hostField,
                        userField = userField,
                        passField = passField,
                        saveButton = saveButton,
                        model = model,
                        navController = navController,
                        servers = servers,
                        nameInput = nameInput,
                        hostInput = hostInput,
                        userInput = userInput,
                        passInput = passInput,
                        isLoading = isLoading
                    )
                }
            }

            Spacer(Modifier.height(32.dp))
        }
    }
}
