/*
 * Checks the three diagnostics screens against the figures of the synced fixture, and checks that
 * a failed sync shows its failing step and error. Texts are matched as substrings, since the
 * figures sit inside longer lines. Only the three diagnostics routes are registered, and the tests
 * move between them by navigating from the first.
 */
package br.com.aldetra.tv.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import br.com.aldetra.tv.StubServer
import br.com.aldetra.tv.TestFixture
import br.com.aldetra.tv.ui.ScreenTestHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private fun waitForText(text: String) = try {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        // On a timeout the whole merged tree is printed before the error is rethrown, so the
        // failure shows what the screen held.
        println("TREE " + compose.onRoot().printToString()); throw e
    }

    private fun show(host: ScreenTestHost, route: String) = host.show(
        compose, route,
        mapOf(
            "diagnostics" to { ServerDiagnosticsScreen(host.vm, host.nav) },
            "epg-diagnostics" to { EpgDiagnosticsScreen(host.vm, host.nav) },
            "mapping-diagnostics" to { MappingDiagnosticsScreen(host.vm, host.nav) },
        ),
    )

    @Test
    fun eachScreenShowsTheSyncedServersFigures() {
        val host = ScreenTestHost(TestFixture.syncedContainer().first)
        show(host, "diagnostics")
        // Each figure comes from the fixture's synced catalog and guide, so changing the fixture's
        // data changes these expected texts.
        waitForText("12 streams ao vivo, 8 canais, 3 filmes, 1 séries, 72 programas, 6 canais de EPG")
        compose.runOnIdle { host.nav.navigate("epg-diagnostics") }
        waitForText("Programas indexados: 72")
        waitForText("Canais sem EPG: 2")
        compose.runOnIdle { host.nav.navigate("mapping-diagnostics") }
        waitForText("Sem correspondência no catálogo: 1")
        // The variant's line lies beyond the visible part of the list, so the test scrolls the
        // scrollable container to it; the scroll fails if no such node exists.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("BR: Globo RJ HD — HD H264 · RJ"))
    }

    @Test
    fun aFailedSyncShowsTheFailingStepAndItsError() {
        val (container, serverId) = TestFixture.syncedContainer()
        // Saving a wrong password makes the next sync fail at the account step; the exception
        // reaches the test, and the screen then shows that failed attempt.
        container.vault.save(serverId, StubServer.USER, "errada")
        assertThrows(Exception::class.java) { runBlocking { container.library.sync(serverId) } }
        val host = ScreenTestHost(container)
        show(host, "diagnostics")
        waitForText("Etapa com falha: Conta")
        waitForText("Erro técnico: Usuário ou senha inválidos")
    }
}
