package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvCard

class ProfilesScreenItemContent(
    private val items: List<UserProfileEntity>,
    private val vm: AppViewModel,
    private val active: State<UserProfileEntity?>
) : @Composable (LazyItemScope, Int) -> Unit
{
    // Reading active.value during composition subscribes this item, so it recomposes when the
    // active profile changes.
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int)
    {
        val profile: UserProfileEntity = items[index]
        // The currently active profile is marked with a bullet.
        val selectedPrefix: String = if (active.value?.id == profile.id) "● " else ""
        val subtitle: String = if (profile.isKids) "Perfil infantil" else "Perfil"

        // The click handler is remembered per vm and profile, so recomposition reuses it until
        // either changes.
        TvCard(
            title = "$selectedPrefix${profile.name}",
            subtitle = subtitle,
            modifier = Modifier.width(230.dp),
            onClick = remember(vm, profile) { ProfileSelectAction(vm, profile) }
        )
    }
}
