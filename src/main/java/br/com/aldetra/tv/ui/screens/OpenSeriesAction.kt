package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.Routes

internal class OpenSeriesAction(
    private val nav: NavHostController,
    private val resolvedItem: FavoriteResolved,
) : () -> Unit {
    /**
     * Casts without a check, so only a Series item may be passed; navigates by the series id.
     */
    override fun invoke() = nav.navigate(
        Routes.seriesDetail((resolvedItem as FavoriteResolved.Series).v.id)
    )
}
