/*
 * Callback with no arguments that navigates the held controller to the channel editor route for
 * one captured channel.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.Routes

internal class SearchChannelEditorAction(
    private val nav: NavHostController,
    private val channel: CanonicalChannelEntity,
) : () -> Unit {
    override fun invoke() {
                        // The route is built from the channel's id at each call.
                        nav.navigate(Routes.channelEditor(channel.id))
                    }
}
