package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SeriesSeasonSelect(
    private val seasonNumber: Int,
    private val season: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        // Sets the season to seasonNumber, fixed when the action was built.
        season.intValue = seasonNumber
    }
}
