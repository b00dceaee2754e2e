package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.Routes

/**
 * Click handler for a movie search result: navigates to the movie route by id.
 */
internal class SearchMovieAction(
    private val nav: NavHostController,
    private val movie: VodItemEntity,
) : () -> Unit {
    override fun invoke() {
                        nav.navigate(Routes.movie(movie.id))
                    }
}
