/*
 * The callback for a movie row: it stores the movie's id as the focused item and marks the movie
 * list as focused.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.database.VodItemEntity

internal class SelectMovie(
    private val movie: VodItemEntity,
    private val focusedItemId: MutableState<String>,
    private val listFocused: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { focusedItemId.value = movie.id; listFocused.value = true }
}
