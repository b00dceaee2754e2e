package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.ui.Routes

internal class EpisodePlayAction(
    private val nav: NavHostController,
    private val e: EpisodeEntity,
) : Function0<Unit> {
    /**
     * The route is built only from e.id; other episode fields are not passed.
     */
    override fun invoke() = nav.navigate(Routes.episodePlayer(e.id))
}
