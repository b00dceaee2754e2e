package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader

// Profile selection screen: page header, a horizontal row of profiles and a button to manage them.
@Composable
fun ProfileSelectScreen(model: AppViewModel, controller: NavHostController) {
    // Starts as an empty list, so the row shows no cards until the first emission arrives; only
    // the header and the manage button appear.
    val profiles by model.profiles.collectAsState(initial = emptyList())
    AppBackground { BoxWithConstraints(Modifier.fillMaxSize()) {
        // Narrower profile cards on smaller screens
        val itemWidth = if (maxWidth < 900.dp) 210.dp else 250.dp
        Column(Modifier.fillMaxSize().padding(horizontal = 44.dp, vertical = 36.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            TvPageHeader("Quem está assistindo?", "Favoritos, histórico e continuar assistindo ficam separados por perfil.")
            Spacer(Modifier.height(30.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                // Keys must be unique per profile, since a lazy list rejects duplicate keys.
                // Keying by id also keeps each card's item state with its profile when the list is
                // reordered or changes.
                items(profiles, key = { it.id }) { profile ->
                    ProfileSelectItem(profile, itemWidth, model, controller)
                }
            }
            Spacer(Modifier.height(26.dp))
            // This route must be registered in the controller's graph, or navigate throws.
            FocusButton(text = "Gerenciar perfis", onClick = { controller.navigate("profiles") })
        }
    } }
}
