package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.Routes

/**
 * Click handler for a channel search result that opens the player for it.
 */
internal class SearchPlayerAction(
    private val nav: NavHostController,
    private val channel: CanonicalChannelEntity,
    private val profile: State<UserProfileEntity?>,
) : () -> Unit {
    override fun invoke() {
                        // The source parameter is set only when a profile is loaded and the
                        // channel's mapping source is "MY_TV_VIRTUAL"; otherwise null is passed.
                        val sourceParam = profile.value?.id
                            ?.let { "custom:$it:my-tv" }
                            ?.takeIf { channel.mappingSource == "MY_TV_VIRTUAL" }
                        nav.navigate(Routes.player(channel.id, sourceParam))
                    }
}
