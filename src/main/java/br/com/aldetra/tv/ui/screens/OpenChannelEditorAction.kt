/*
 * Holds a navigation controller and one channel, and on each call navigates to the editor route
 * built from that channel's id.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.Routes

class OpenChannelEditorAction(
    private val nav: NavHostController,
    private val channel: CanonicalChannelEntity
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.channelEditor(channel.id))
    }
}
