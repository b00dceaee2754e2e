package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.Routes

private class GuideChannelPlayAction(
    val nav: NavHostController,
    val channel: CanonicalChannelEntity,
    val myTvKey: String,
) : Function0<Unit> {
    /**
     * Each call navigates to the player for the captured channel id and myTvKey.
     */
    override fun invoke(): Unit {
        nav.navigate(Routes.player(channel.id, myTvKey))
    }
}
