package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.Routes

/**
 * Click handler for a series search result: navigates to the series detail route by id.
 */
internal class SearchSeriesDetailAction(
    private val nav: NavHostController,
    private val series: SeriesItemEntity,
) : () -> Unit {
    override fun invoke() {
                        nav.navigate(Routes.seriesDetail(series.id))
                    }
}
