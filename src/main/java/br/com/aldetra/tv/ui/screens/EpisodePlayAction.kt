package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.ui.Routes

internal class EpisodePlayAction(
    private val nav: NavHostController,
    private val episode: EpisodeEntity,
) : Function0<Unit> {
    /**
     * The route is built only from episode.id; other episode fields are not passed.
     */
    override fun invoke() = nav.navigate(Routes.episodePlayer(episode.id))
}
