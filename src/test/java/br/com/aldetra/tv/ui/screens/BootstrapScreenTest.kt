/*
 * Checks that, with the start-up destination set to the last channel, the bootstrap screen
 * navigates by itself to the player route for the saved live channel, with the live list beneath
 * it on the back stack. The setting and a live progress record are stored first. The bootstrap
 * screen is then composed through ScreenTestHost, with live and player as placeholder routes. The
 * test polls the navigation controller until the player route is current.
 */
package br.com.aldetra.tv.ui.screens

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ActivityScenario
import br.com.aldetra.tv.TestFixture
import br.com.aldetra.tv.TestFixture.idleUntil
import br.com.aldetra.tv.core.PlaybackType
import br.com.aldetra.tv.repository.StartupDestination
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.ScreenTestHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in an activity of its own, without a compose test rule, so the start-up effects resume on the main thread as in the app. */
@RunWith(RobolectricTestRunner::class)
class BootstrapScreenTest {
    @Test
    fun lastChannelStartOpensItsPlayerOverTheLiveList() {
        val (container, serverId) = TestFixture.syncedContainer()
        runBlocking {
            container.settings.update(TechnicalSettings(startupDestination = StartupDestination.LAST_CHANNEL))
            // The channel id is the server id and the channel key joined by a colon, the same form
            // the player's channelId argument is compared against below.
            container.library.saveProgress(container.library.activeProfileId(), PlaybackType.LIVE, "$serverId:sbt", 0, 0)
        }
        val host = ScreenTestHost(container)
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { host.Content("bootstrap", mapOf("bootstrap" to { BootstrapScreen(host.vm, host.nav) }), listOf("live", "player/{channelId}")) }
        }
        // Route is the pattern with its placeholder, so the actual channel is read from the
        // entry's arguments on the next line.
        idleUntil("player") { host.nav.currentBackStackEntry?.destination?.route == "player/{channelId}" }
        assertEquals("$serverId:sbt", host.nav.currentBackStackEntry?.arguments?.getString("channelId"))
        // The previous entry being live shows that the player was pushed over the live list rather
        // than opened alone.
        assertEquals("live", host.nav.previousBackStackEntry?.destination?.route)
    }
}
