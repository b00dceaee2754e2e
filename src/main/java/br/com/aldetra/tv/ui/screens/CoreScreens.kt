package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.repository.StartupDestination
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.resetTo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

@Composable
fun BootstrapScreen(vm: AppViewModel, nav: NavHostController) {
    val servers by vm.servers.collectAsStateWithLifecycle()
    val profiles by vm.profiles.collectAsStateWithLifecycle()
    LoadingState("Abrindo biblioteca...")
    // The effect restarts whenever servers or profiles change, and a restart cancels the pending
    // delay, so navigation waits until both have stayed unchanged for 180 ms.
    LaunchedEffect(servers, profiles) {
        delay(180)
        if (servers.isEmpty()) {
            nav.resetTo("servers")
            return@LaunchedEffect
        }
        // With no active server, the first one is activated so the rest of startup has an active
        // server to use.
        val active = servers.firstOrNull { it.isActive } ?: servers.first()
        if (!active.isActive) vm.activateServer(active.id)
        val settings = vm.container.settings.technical.first()
        when (settings.startupDestination) {
            StartupDestination.HOME -> nav.resetTo("home")
            StartupDestination.LIVE -> nav.resetTo("live")
            StartupDestination.LAST_CHANNEL -> {
                val profileId = vm.container.library.activeProfileId()
                val lastId = vm.container.library.lastLiveChannelId(profileId, active.id)
                if (lastId == null) {
                    nav.resetTo("live")
                } else {
                    // For profile 3 this gives "3:my-tv", and a My TV channel gets
                    // "custom:3:my-tv".
                    val parentalSource = "$profileId:my-tv"
                    val customSource = if (vm.container.library.isMyTvChannel(lastId)) "custom:$parentalSource" else null
                    // The last channel is only reopened when it has no parental block keys.
                    val canOpenLast = !settings.hideBlockedContent || !vm.container.pinManager.hasPin() ||
                        vm.container.library.liveBlockKeys(profileId, lastId, customSource).isEmpty()
                    // Live is reset first so that backing out of the player lands on the live
                    // list.
                    nav.resetTo("live")
                    if (canOpenLast) nav.navigate(Routes.player(lastId, customSource)) { launchSingleTop = true }
                }
            }
        }
    }
}

@Composable
fun ProfileSelectScreen(vm: AppViewModel, nav: NavHostController) {
    val profiles by vm.profiles.collectAsStateWithLifecycle()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        profileSelectContent(profiles, vm, nav)
    }
}
