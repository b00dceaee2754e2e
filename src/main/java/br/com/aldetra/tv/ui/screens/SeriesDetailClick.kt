package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.Routes

/**
 * Click handler that opens the detail screen for the given series' id.
 */
internal class SeriesDetailClick(
    private val nav: NavHostController,
    private val series: SeriesItemEntity,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.seriesDetail(series.id))
    }
}
