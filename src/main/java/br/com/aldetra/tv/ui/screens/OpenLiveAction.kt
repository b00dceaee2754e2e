package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.Routes

internal class OpenLiveAction(
    private val nav: NavHostController,
    private val resolvedItem: FavoriteResolved,
    private val profile: State<UserProfileEntity?>,
) : () -> Unit {
    override fun invoke() {
        val currentProfile = profile.value
        // Null when no profile is loaded, so a virtual channel then opens with no playlist id.
        val customPlaylistId = currentProfile?.id?.let { "custom:$it:my-tv" }
        // Casts without a check; throws ClassCastException if given any item other than Live.
        val item = resolvedItem as FavoriteResolved.Live
        // Virtual "My TV" channels are played from the profile's custom list
        nav.navigate(Routes.player(item.v.id, if (item.v.mappingSource == "MY_TV_VIRTUAL") customPlaylistId else null))
    }
}
