/*
 * Click action that activates a saved server profile by its id and then calls resetTo with "live",
 * in that order.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.resetTo

internal class ServerListActivateAction(
    private val vm: AppViewModel,
    private val server: ServerProfileEntity,
    private val nav: NavHostController
) : ()->Unit {
    override fun invoke() {
        vm.activateServer(server.id); nav.resetTo("live")
    }
}
