/*
 * Covers the start-up and account screens: first-run server setup through region choice and sync,
 * the server list, profile selection and the home rows. Each test starts ScreenTestHost at one
 * route. The core routes are real, and every route in elsewhere is a placeholder that prints its
 * pattern and sorted arguments. A test proves where navigation went by waiting for that text.
 */
package br.com.aldetra.tv.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import br.com.aldetra.tv.StubServer
import br.com.aldetra.tv.TestFixture
import br.com.aldetra.tv.core.PlaybackType
import br.com.aldetra.tv.repository.StartupDestination
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.ScreenTestHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private fun waitForText(text: String, substring: Boolean = false) = try {
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) {
        println("TREE " + compose.onRoot(useUnmergedTree = false).printToString()); throw e
    }

    /**
     * Patterns and argument names must match the routes the screens navigate to, or navigate finds
     * no destination in the graph.
     */
    private fun ScreenTestHost.coreRoutes() = mapOf<String, @androidx.compose.runtime.Composable (androidx.navigation.NavBackStackEntry) -> Unit>(
        "bootstrap" to { BootstrapScreen(vm, nav) },
        "servers" to { ServerListScreen(vm, nav) },
        "region/{serverId}" to { RegionScreen(vm, nav, it.arguments?.getString("serverId").orEmpty()) },
        "sync/{serverId}" to { SyncScreen(vm, nav, it.arguments?.getString("serverId").orEmpty()) },
        "profile-select" to { ProfileSelectScreen(vm, nav) },
        "home" to { HomeScreen(vm, nav) },
    )

    /**
     * Routes the screens under test leave for; reaching one shows only its pattern and arguments
     * as text.
     */
    private val elsewhere = listOf("live", "player/{channelId}", "player/{channelId}/category/{categoryKey}", "profiles", "movie/{itemId}", "vod-player/{itemId}?restart={restart}", "mapping-diagnostics", "diagnostics")

    @Test
    fun firstRunAddsTheServerChoosesTheRegionAndSyncs() {
        // A fresh container with no servers, so the bootstrap screen shows the first-connection
        // form.
        val host = ScreenTestHost(TestFixture.container())
        host.show(compose, "bootstrap", host.coreRoutes(), elsewhere)
        waitForText("Configure sua primeira conexão")

        compose.onNodeWithText("Servidor").performTextInput(StubServer.panel.baseUrl)
        compose.onNodeWithText("Usuário").performTextInput(StubServer.USER)
        // With the password still empty the button is disabled; once one is typed it is enabled,
        // and a wrong one gives the invalid-credentials message while staying on the form.
        compose.onNodeWithText("Testar e salvar").assertIsNotEnabled()
        compose.onNodeWithText("Senha").performTextInput("errada")
        compose.onNodeWithText("Testar e salvar").performScrollTo().assertIsEnabled().performClick()
        waitForText("Usuário ou senha inválidos")

        // Replacing the text keeps the right password from being appended to the wrong one.
        compose.onNodeWithText("Senha").performTextReplacement(StubServer.PASSWORD)
        compose.onNodeWithText("Testar e salvar").performScrollTo().performClick()
        waitForText("Qual é seu estado?")

        // Choosing AC leads to the sync; afterwards the single saved server must hold AC as its
        // region and be active.
        compose.onNodeWithText("AC").performClick()
        waitForText("Biblioteca pronta")
        val server = host.vm.servers.value.single()
        assertEquals("AC", server.preferredRegion)
        assertEquals(true, server.isActive)
        compose.onNodeWithText("Entrar na TV").performClick()
        // live here is the placeholder's text, so this proves Entrar na TV navigated to the live
        // route.
        waitForText("live", substring = false)
    }

    @Test
    fun serverCardsActivateOnOkAndAskBeforeRemoving() {
        val (container, serverId) = TestFixture.syncedContainer()
        val host = ScreenTestHost(container)
        host.show(compose, "servers", host.coreRoutes(), elsewhere)
        waitForText("Painel")
        // A long press asks before removing; Cancelar keeps the server, and a plain click then
        // activates it and goes to live.
        compose.onNodeWithText("Painel").performTouchInput { longClick() }
        waitForText("Remover servidor?")
        compose.onNodeWithText("Cancelar").performClick()
        compose.onNodeWithText("Painel").performClick()
        waitForText("live")

        // Navigation runs inside runOnIdle so it happens on the UI thread once composition has
        // settled.
        compose.runOnIdle { host.nav.navigate("servers") }
        waitForText("Painel")
        compose.onNodeWithText("Painel").performTouchInput { longClick() }
        compose.onNodeWithText("Remover").performClick()
        // Removing the only server returns to the first-connection form, and the vault no longer
        // holds credentials for that server id.
        waitForText("Configure sua primeira conexão")
        assertEquals(null, container.vault.get(serverId))
    }

    @Test
    fun profileSelectActivatesTheChosenProfile() {
        val container = TestFixture.container()
        // Only the created profile is kept; its id is compared with the active one after the
        // click.
        val kids = runBlocking { container.library.activeProfileId(); container.library.createProfile("Crianças", isKids = true) }
        val host = ScreenTestHost(container)
        host.show(compose, "profile-select", host.coreRoutes(), elsewhere)
        waitForText("Crianças")
        compose.onNodeWithText("Crianças").performClick()
        waitForText("live")
        assertEquals(kids.id, runBlocking { container.library.activeProfileId() })
        compose.runOnIdle { host.nav.navigate("profile-select") }
        waitForText("Gerenciar perfis")
        compose.onNodeWithText("Gerenciar perfis").performClick()
        waitForText("profiles")
    }

    @Test
    fun homeShowsTheRowsAndOpensAMovie() {
        val (container, serverId) = TestFixture.syncedContainer()
        runBlocking {
            val profile = container.library.activeProfileId()
            container.library.setMembership("$profile:my-tv", "$serverId:globo", true)
            // Puts Globo into the profile's my-tv category and stores VOD progress for movie 202,
            // which the home screen shows as Fronteira Final under Continuar assistindo.
            container.library.saveProgress(profile, PlaybackType.VOD, "$serverId:202", 30_000, 60_000)
        }
        val host = ScreenTestHost(container)
        host.show(compose, "home", host.coreRoutes(), elsewhere)
        waitForText("Continuar assistindo")
        compose.onNodeWithText("Fronteira Final").performClick()
        // The placeholder prints the pattern and then its arguments sorted by name; here
        // restart=false, so the movie was opened without restarting.
        waitForText("vod-player/{itemId}?restart={restart} itemId=$serverId:202 restart=false")
        compose.runOnIdle { host.nav.navigate("home") }
        waitForText("Globo")
        compose.onNodeWithText("Globo").performClick()
        // Sorting puts categoryKey before channelId; the key is custom: followed by the category
        // id built from the profile, for example custom:5:my-tv if the profile id were 5.
        waitForText("player/{channelId}/category/{categoryKey} categoryKey=custom:${runBlocking { container.library.activeProfileId() }}:my-tv channelId=$serverId:globo")
    }
}
