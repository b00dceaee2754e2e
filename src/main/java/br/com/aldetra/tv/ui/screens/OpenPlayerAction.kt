package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.Routes

class OpenPlayerAction(
    private val nav: NavHostController,
    private val c: CanonicalChannelEntity,
    private val categoryState: MutableState<String>
) : () -> Unit {
    /**
     * The category is read when invoked, not when built, so the player gets the current selection.
     */
    override fun invoke() {
        nav.navigate(Routes.player(c.id, getCategory(categoryState)))
    }
}
