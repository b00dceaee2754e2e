package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes

private class RegionSelectAction(
    private val vm: AppViewModel,
    private val serverId: String,
    private val code: String,
    private val nav: NavHostController
) : () -> Unit {
    override fun invoke() {
        // Sets the region before opening the sync route for the same serverId.
        vm.setRegion(serverId, code)
        nav.navigate(Routes.sync(serverId))
    }
}
