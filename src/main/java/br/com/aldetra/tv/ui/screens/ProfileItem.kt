package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvCard
import br.com.aldetra.tv.ui.resetTo

/**
 * Renders one profile card per index, at the fixed cardWidth. The index must be within items.
 */
private class ProfileItem(
    private val items: List<UserProfileEntity>,
    private val cardWidth: Dp,
    private val vm: AppViewModel,
    private val nav: NavHostController
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val profile = items[index]
        // Keyed on vm, profile and nav, so the lambda is rebuilt only when one of them changes.
        val onClick = remember(vm, profile, nav) {
            {
                // The profile is activated before navigation is reset to the live route.
                vm.activateProfile(profile.id)
                nav.resetTo("live")
            }
        }
        TvCard(
            title = profile.name,
            subtitle = if (profile.isKids) "Perfil infantil" else "Perfil",
            modifier = Modifier.width(cardWidth),
            onClick = onClick
        )
    }
}
