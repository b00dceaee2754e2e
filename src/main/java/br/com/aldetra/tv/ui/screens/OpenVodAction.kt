package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.Routes

internal class OpenVodAction(
    private val nav: NavHostController,
    private val resolvedItem: FavoriteResolved,
) : () -> Unit {
    /**
     * Casts without a check, so only a Vod item may be passed; navigates by the movie's id.
     */
    override fun invoke() = nav.navigate(
        Routes.movie((resolvedItem as FavoriteResolved.Vod).v.id)
    )
}
