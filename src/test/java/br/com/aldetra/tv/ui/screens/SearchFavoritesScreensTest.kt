/*
 * Tests the search and favourites screens on a synced container, with navigation to the player,
 * channel editor, movie and series routes checked by text that names the route and its arguments.
 * showSynced shows the screen, activates the profile and waits until the view model has both an
 * active server and an active profile, so each test starts with data loaded. Going back pops the
 * nav stack directly. The voice tests use Robolectric shadows: one registers a speech recognition
 * service, grants RECORD_AUDIO and then delivers a result to the latest recogniser, and the other
 * registers no service and expects a toast.
 */
package br.com.aldetra.tv.ui.screens

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.navigation.NavBackStackEntry
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.TestFixture
import br.com.aldetra.tv.ui.ScreenTestHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchFavoritesScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private fun waitForText(text: String, substring: Boolean = false) = try {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("TREE " + compose.onRoot(useUnmergedTree = false).printToString()); throw e
    }

    /**
     * The counterpart of waitForText for text that must disappear, with no tree dump on timeout.
     */
    private fun waitForNoText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    private fun ScreenTestHost.routes() = mapOf<String, @Composable (NavBackStackEntry) -> Unit>(
        "search" to { SearchScreen(vm, nav) },
        "favorites" to { FavoritesScreen(vm, nav) },
    )

    /**
     * Every route the two screens can navigate to; results and favourites open these rather than
     * real screens.
     */
    private val elsewhere = listOf(
        "player/{channelId}", "player/{channelId}/category/{categoryKey}", "movie/{itemId}", "series-detail/{itemId}",
        "channel-editor/{channelId}", "home", "live", "movies", "series", "settings",
    )

    /**
     * Returns the host with the synced server id, which the tests use to build channel and item
     * ids such as "$serverId:globo".
     */
    private fun showSynced(start: String): Pair<ScreenTestHost, String> {
        val (container, serverId) = TestFixture.syncedContainer()
        val profileId = runBlocking { container.library.activeProfileId() }
        val host = ScreenTestHost(container)
        host.show(compose, start, host.routes(), elsewhere)
        // Choosing the profile, as the profile screen does, also wakes the profile list up.
        compose.runOnIdle { host.vm.activateProfile(profileId) }
        compose.waitUntil(20_000) { host.vm.activeServer.value != null && host.vm.activeProfile.value != null }
        return host to serverId
    }

    /**
     * Pops the back stack through the controller instead of the back dispatcher, so no screen's
     * back handling takes part.
     */
    private fun back(host: ScreenTestHost) = compose.runOnIdle { host.nav.popBackStack() }

    @Test
    fun searchFindsFromTwoCharactersAndOpensEachResult() {
        val (host, serverId) = showSynced("search")
        waitForText("Digite para buscar...")
        // A single character is below the two-character threshold: the hint stays and no channel
        // result appears.
        compose.onNode(hasSetTextAction()).performTextInput("r")
        compose.waitForIdle()
        waitForText("Digite para buscar...")
        assertEquals(0, compose.onAllNodes(hasText("Record TV")).fetchSemanticsNodes().size)

        // Appends to the field, making "re", which is enough to start a search.
        compose.onNode(hasSetTextAction()).performTextInput("e")
        waitForText("Record TV")
        waitForText("Resgate na Serra")
        // The series results must be exactly Vila Serena, compared on the view model's state
        // instead of the screen.
        compose.waitUntil(20_000) { host.vm.search.value.results.series.map { it.name } == listOf("Vila Serena") }
        compose.onNodeWithText("Record TV").performClick()
        waitForText("player/{channelId} channelId=$serverId:", substring = true)

        back(host)
        waitForText("Record TV")
        // A long press on a channel result opens the channel editor instead of the player.
        compose.onNodeWithText("Record TV").performTouchInput { longClick() }
        waitForText("channel-editor/{channelId} channelId=$serverId:", substring = true)

        back(host)
        compose.onNodeWithText("Resgate na Serra").performScrollTo().performClick()
        waitForText("movie/{itemId} itemId=$serverId:201")

        back(host)
        waitForText("Record TV")
        compose.waitForIdle()
        // Scrolls the vertically scrollable results until the Vila Serena row is composed, since
        // it can lie below the visible part of the list.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText("Vila Serena"))
        compose.onNodeWithText("Vila Serena").performClick()
        waitForText("series-detail/{itemId} itemId=$serverId:301")
    }

    @Test
    fun aVoiceResultFillsTheQuery() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Registers a service for the RecognitionService intent, so the device appears to have a
        // speech recogniser.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "test.voice"; name = "test.voice.Recognizer" } },
        )
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (host, _) = showSynced("search")
        compose.onNodeWithText("🎙 Voz").performClick()
        compose.runOnIdle {
            // Delivers a result with leading and trailing spaces; the query must come out trimmed.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" Vila Serena ")) },
            )
        }
        waitForText("SÉRIES")
        assertEquals("Vila Serena", host.vm.search.value.query)
        // The field and the result row.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Vila Serena")).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun withoutARecogniserVoiceSearchSaysSo() {
        // With checkActivities on, starting an activity that nothing resolves throws, and no
        // recognition service is registered here, so voice search has nothing to start.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).checkActivities(true)
        showSynced("search")
        compose.onNodeWithText("🎙 Voz").performClick()
        compose.runOnIdle { assertEquals("Busca por voz indisponivel neste aparelho", ShadowToast.getTextOfLatestToast()) }
    }

    @Test
    fun aFavouriteAddedShowsUnderItsFilterAndOpensItsPlayer() {
        val (host, serverId) = showSynced("favorites")
        waitForText("Sem favoritos")
        // As the channel editor's "Favoritar" does.
        compose.runOnIdle {
            // Favourites are keyed by kind: "LIVE" for a channel and "VOD" for a movie.
            host.vm.toggleFavorite("LIVE", "$serverId:globo")
            host.vm.toggleFavorite("VOD", "$serverId:201")
        }
        waitForText("Globo")
        waitForText("Resgate na Serra")

        // The Filmes filter drops the channel and keeps the movie, Séries shows the empty message,
        // and Canais keeps only the channel.
        compose.onNodeWithText("Filmes").performClick()
        waitForNoText("Globo")
        waitForText("Resgate na Serra")
        compose.onNodeWithText("Séries").performClick()
        waitForText("Sem favoritos")
        compose.onNodeWithText("Canais").performClick()
        waitForText("Globo")
        waitForNoText("Resgate na Serra")

        compose.onNodeWithText("Globo").performClick()
        waitForText("player/{channelId} channelId=$serverId:globo")
    }
}
