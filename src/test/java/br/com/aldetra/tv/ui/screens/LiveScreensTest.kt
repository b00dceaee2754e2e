/*
 * Drives the live TV screens (channel list, guide and channel player) inside a Robolectric
 * activity sized 1280×720 dp. Each test builds a synced container, shows a ScreenTestHost at a
 * start route, then acts through clicks, D-pad keys and back presses. liveRoutes binds the real
 * live, guide and player composables, and elsewhere names the other routes the host can reach.
 * When the player routes are left out of liveRoutes, leaving the guide for the player is checked
 * by waiting for text that names the route and its arguments. The wait helpers print the semantics
 * tree, and the player state where there is one, before rethrowing, so a timeout shows what the
 * screen held.
 */
package br.com.aldetra.tv.ui.screens

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.printToString
import androidx.compose.ui.text.TextLayoutResult
import androidx.navigation.NavBackStackEntry
import br.com.aldetra.tv.AppContainer
import br.com.aldetra.tv.TestFixture
import br.com.aldetra.tv.player.PlayerStatus
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.ScreenTestHost
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class LiveScreensTest {
    /**
     * Hosts the screens in a plain ComponentActivity; the back test checks this activity's back
     * dispatcher and its finishing state.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Polls the merged semantics tree for up to 20 seconds until any node carries the text, whole
     * or as a part when substring is true. On timeout it prints the tree and rethrows the original
     * error.
     */
    private fun waitForText(text: String, substring: Boolean = false) = try {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("TREE " + compose.onRoot(useUnmergedTree = false).printToString()); throw e
    }

    /**
     * Passes only when the player reports the wanted logical channel id, whether it is Playing or
     * already Ended, so a stale state from the previous channel never satisfies a wait after
     * zapping.
     */
    private fun waitForPlayer(what: String, container: AppContainer, channelId: String) =
        // The player's request runs in the screen's coroutines on the compose clock; ExoPlayer runs on the main looper,
        // on its fake clock, so the short stand-in stream may have played to its end already.
        try { TestFixture.idleUntil(what) { compose.mainClock.advanceTimeByFrame(); container.player.state.value.let { (it.status == PlayerStatus.Playing || it.status == PlayerStatus.Ended) && it.logicalChannelId == channelId } } }
        catch (e: Throwable) { println("STATE " + container.player.state.value + " thread " + Thread.currentThread()); println("TREE " + compose.onRoot(useUnmergedTree = false).printToString()); throw e }

    /**
     * A missing channelId argument becomes an empty string, and the category-less player route
     * passes a null categoryKey. With withPlayer false both player routes are left out, so
     * elsewhere(false) must supply them.
     */
    private fun ScreenTestHost.liveRoutes(withPlayer: Boolean = true) = buildMap<String, @Composable (NavBackStackEntry) -> Unit> {
        put("live") { LiveScreen(vm, nav) }
        put("guide") { GuideScreen(vm, nav) }
        if (withPlayer) {
            put("player/{channelId}") { LivePlayerScreen(vm, nav, it.arguments?.getString("channelId").orEmpty(), categoryKey = null) }
            put("player/{channelId}/category/{categoryKey}") { LivePlayerScreen(vm, nav, it.arguments?.getString("channelId").orEmpty(), it.arguments?.getString("categoryKey")) }
        }
    }

    /**
     * Lists the routes liveRoutes does not bind, so every route the screens can navigate to exists
     * exactly once across the two lists.
     */
    private fun elsewhere(withPlayer: Boolean = true) =
        listOf("start", "home", "movies", "series", "favorites", "search", "settings") +
            if (withPlayer) emptyList() else listOf("player/{channelId}", "player/{channelId}/category/{categoryKey}")

    /**
     * Top edge, in root coordinates, of the single node with this text; onNodeWithText fails if no
     * node or several nodes match, so use it only for unique labels.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun theLiveListShowsTheCategoryInOrderWithoutAHiddenChannel() {
        val (container, serverId) = TestFixture.syncedContainer()
        // Hides SBT for the active profile before the screen starts, so the list must already
        // leave it out on first load.
        runBlocking { container.library.customizeChannel(container.library.activeProfileId(), "$serverId:sbt") { it.copy(hidden = true) } }
        val host = ScreenTestHost(container)
        host.show(compose, "live", host.liveRoutes(), elsewhere())
        // "Minha TV" is selected first, and it is empty.
        waitForText("Nenhum canal encontrado.")
        // The empty list's cover sets no colour of its own: the theme's text colour keeps it readable.
        val layout = mutableListOf<TextLayoutResult>()
        // Runs the text-layout semantics action, which adds the node's layout result to the list,
        // so the colour the text actually used can be read.
        compose.onNodeWithText("Conteúdo bloqueado").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        assertEquals(AppColors.textPrimary, layout.single().layoutInput.style.color)
        compose.onNodeWithText("Categorias").performClick()
        waitForText("Abertos")
        compose.onNodeWithText("Abertos").performClick()
        waitForText("Record TV")
        // Globo must sit above Record TV inside Abertos, and SBT stays out because it was hidden
        // above.
        assertTrue(top("Globo") < top("Record TV"))
        assertEquals(0, compose.onAllNodes(hasText("SBT")).fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodes(hasText("ESPN")).fetchSemanticsNodes().size)
    }

    @Test
    fun backClosesThePlaylistsPanelThenASecondBackLeavesTheApp() {
        val (container, _) = TestFixture.syncedContainer()
        val host = ScreenTestHost(container)
        host.show(compose, "live", host.liveRoutes(), elsewhere())
        waitForText("Categorias")
        compose.onNodeWithText("Categorias").performClick()
        waitForText("Playlists")
        // The exit window is measured on the uptime clock, which starts near zero here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Each press runs on the UI thread once idle, then waits for the screen to settle so the
        // next assertion sees its effect.
        val back = { compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
        // The first back only closes the playlists panel and does not start the exit prompt.
        back()
        assertEquals(0, compose.onAllNodes(hasText("Playlists")).fetchSemanticsNodes().size)
        // The second back only arms the exit and shows the toast. The third, inside that window,
        // finishes the activity.
        back()
        assertEquals("Pressione voltar novamente para sair do app", ShadowToast.getTextOfLatestToast())
        assertFalse(compose.activity.isFinishing)
        back()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun okOnAChannelOpensItsPlayerWhichPlaysIt() {
        val (container, serverId) = TestFixture.syncedContainer()
        val host = ScreenTestHost(container)
        host.show(compose, "live", host.liveRoutes(), elsewhere())
        waitForText("Categorias")
        compose.onNodeWithText("Categorias").performClick()
        waitForText("Esportes")
        compose.onNodeWithText("Esportes").performClick()
        waitForText("SporTV")
        compose.onNodeWithText("SporTV").performClick()
        waitForPlayer("the player playing SporTV", container, "$serverId:sportv")
        // Opening a channel from the list marks it as parentally authorised, so the player does
        // not ask for a PIN.
        assertEquals("$serverId:sportv", container.player.parentalAuthorizedLiveId)
        assertEquals("player/{channelId}/category/{categoryKey}", host.nav.currentDestination?.route)
        // The player carries the category it was opened from, "server:2" for Esportes here.
        assertEquals("server:2", host.nav.currentBackStackEntry?.arguments?.getString("categoryKey"))
    }

    @Test
    fun aBlockedChannelPlaysOnlyAfterTheRightPin() {
        val (container, serverId) = TestFixture.syncedContainer()
        // Blocks SBT for the active profile before the player is shown.
        runBlocking { container.library.toggleBlocked(container.library.activeProfileId(), "LIVE", "$serverId:sbt") }
        val host = ScreenTestHost(container)
        host.show(compose, "start", host.liveRoutes(), elsewhere())
        // Navigates straight to the category-less player route, so the PIN prompt must come from
        // the player screen itself.
        compose.runOnIdle { host.nav.navigate(Routes.player("$serverId:sbt")) }
        waitForText("Digite o PIN para assistir.")
        // "0000" is rejected, and no playback starts: the status stays Idle.
        compose.onNode(hasSetTextAction()).performTextInput("0000")
        compose.onNodeWithText("Confirmar").performClick()
        waitForText("PIN incorreto")
        assertEquals(PlayerStatus.Idle, container.player.state.value.status)

        // Replaces the field's text, because typing again would append to "0000".
        compose.onNode(hasSetTextAction()).performTextReplacement("1234")
        compose.onNodeWithText("Confirmar").performClick()
        waitForPlayer("the blocked channel playing", container, "$serverId:sbt")
    }

    @Test
    fun zappingWrapsAtTheEndOnlyWithCircularZapping() {
        val (container, serverId) = TestFixture.syncedContainer()
        val host = ScreenTestHost(container)
        host.show(compose, "start", host.liveRoutes(), elsewhere())
        compose.runOnIdle { host.nav.navigate(Routes.player("$serverId:recordtv", "server:1")) }
        // Opened with category "server:1", so zapping moves inside Abertos, where Record TV is the
        // last channel.
        waitForPlayer("Record TV, the last of Abertos", container, "$serverId:recordtv")

        // Circular zapping is on by default: Up past the last channel wraps to the first.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionUp) }
        waitForPlayer("wrapped to Globo", container, "$serverId:globo")
        // Down goes back one channel, so from Globo it wraps back to Record TV.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        waitForPlayer("back to Record TV", container, "$serverId:recordtv")

        // Writes the setting through the settings store, not the screen; the view model must pick
        // it up before the next key means anything.
        runBlocking { container.settings.update(container.settings.technical.first().copy(circularZapping = false)) }
        TestFixture.idleUntil("the setting") { !host.vm.technical.value.circularZapping }
        compose.waitForIdle()
        compose.onRoot().performKeyInput { pressKey(Key.DirectionUp) }
        // The clamped zap asks for Record TV again; let that request land before the next key.
        val settled = System.currentTimeMillis() + 2_000
        // Requires at least two seconds of wall-clock time and Record TV playing, so the clamped
        // Up has finished before Down is pressed.
        TestFixture.idleUntil("still on Record TV") { compose.mainClock.advanceTimeByFrame(); System.currentTimeMillis() > settled && container.player.state.value.let { (it.status == PlayerStatus.Playing || it.status == PlayerStatus.Ended) && it.logicalChannelId == "$serverId:recordtv" } }
        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        // Down from Record TV reaches SBT, which comes just before it in Abertos.
        waitForPlayer("down to SBT", container, "$serverId:sbt")
    }

    @Test
    fun thePlayersKeysOpenItsMenus() {
        val (container, serverId) = TestFixture.syncedContainer()
        val host = ScreenTestHost(container)
        host.show(compose, "start", host.liveRoutes(), elsewhere())
        compose.runOnIdle { host.nav.navigate(Routes.player("$serverId:globo", "server:1")) }
        waitForPlayer("Globo", container, "$serverId:globo")
        // Pairs each key with the title of the panel it opens; the last title shows only on the
        // panel opened with Left.
        val keys = listOf(Key.Menu to "Qualidade", Key.Info to "Informações e faixas", Key.DirectionRight to "Mini guia", Key.DirectionLeft to "→ volta ao mini guia")
        keys.forEach { (key, title) ->
            compose.onRoot().performKeyInput { pressKey(key) }
            waitForText(title)
            compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }
            // Waits until the panel is gone, so the next key reaches the player and not a panel
            // that is still open.
            compose.waitUntil { compose.onAllNodes(hasText(title)).fetchSemanticsNodes().isEmpty() }
        }
        // Two centre presses must bring up a panel showing the automatic quality choice and the
        // "Todas" option.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        waitForText("Automático · usar preferências")
        waitForText("Todas")
    }

    @Test
    fun theGuideListsMinhaTvProgrammesAndPlaysAChannel() {
        val (container, serverId) = TestFixture.syncedContainer()
        // Read before the screen's view model runs, which holds the main thread's coroutines.
        val profile = runBlocking { container.library.activeProfileId() }
        val host = ScreenTestHost(container)
        // The player routes go to elsewhere here, so leaving the guide for a channel shows up as
        // the route's text.
        host.show(compose, "guide", host.liveRoutes(withPlayer = false), elsewhere(withPlayer = false))
        waitForText("Minha TV está vazia")

        // Adds Globo to the profile's "my-tv" category while the guide is open; the guide must
        // react without a reload.
        runBlocking { container.library.setMembership("$profile:my-tv", "$serverId:globo", true) }
        waitForText("Assistir canal")
        // A programme card shows its time range, "HH:mm | HH:mm".
        waitForText(" | ", substring = true)
        compose.onAllNodes(hasText(" | ", substring = true))[0].performClick()
        waitForText("Assistir")
        compose.onNodeWithText("Assistir").performClick()
        // The player is opened with the profile's custom category key "custom:<profile>:my-tv", so
        // the player stays within Minha TV.
        waitForText("player/{channelId}/category/{categoryKey} categoryKey=custom:$profile:my-tv channelId=$serverId:globo")
    }
}
