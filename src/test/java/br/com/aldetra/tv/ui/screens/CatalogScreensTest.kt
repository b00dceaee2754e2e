/*
 * Drives the movie and series screens at a 1280x720 dp size through ScreenTestHost, using the real
 * container synced by TestFixture. It checks listing, category filtering, resuming and restarting
 * a movie, switching seasons, episode autoplay and the PIN prompt of a blocked category. Every
 * wait polls the semantics tree. A text wait that times out prints the whole merged tree before
 * rethrowing. Tests that play media wait through waitPlayer, which also moves the main looper's
 * clock on at each poll.
 */
package br.com.aldetra.tv.ui.screens

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.requestFocus
import androidx.navigation.NavBackStackEntry
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import br.com.aldetra.tv.TestFixture
import br.com.aldetra.tv.core.PlaybackType
import br.com.aldetra.tv.player.PlayerStatus
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.ScreenTestHost
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class CatalogScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Polls for up to 20 seconds for a node whose text matches the string, whole or, with
     * substring, in part; on a timeout the merged tree is printed so the failure shows what was on
     * screen.
     */
    private fun waitForText(text: String, substring: Boolean = false) = try {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("TREE " + compose.onRoot(useUnmergedTree = false).printToString()); throw e
    }

    /** Waits while moving the main looper's clock on, as ExoPlayer needs. */
    private fun waitPlayer(what: String, condition: () -> Boolean) =
        compose.waitUntil(what, 30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); condition() }

    /**
     * Succeeds only once no node carries the text, so a filter is checked after the list has
     * settled and not at one instant while it still changes.
     */
    private fun waitForGone(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Maps each catalog route pattern to its screen, with no placeholders; a missing id argument
     * becomes an empty string, and a missing or unparsable restart argument passes false.
     */
    private fun ScreenTestHost.catalogRoutes() = mapOf<String, @Composable (NavBackStackEntry) -> Unit>(
        "movies" to { MoviesScreen(vm, nav) },
        "movie/{itemId}" to { MovieDetailScreen(vm, nav, it.arguments?.getString("itemId").orEmpty()) },
        "vod-player/{itemId}?restart={restart}" to {
            VodPlayerScreen(vm, nav, it.arguments?.getString("itemId").orEmpty(), it.arguments?.getString("restart")?.toBoolean() ?: false)
        },
        "series" to { SeriesScreen(vm, nav) },
        "series-detail/{itemId}" to { SeriesDetailScreen(vm, nav, it.arguments?.getString("itemId").orEmpty()) },
        "episode-player/{itemId}" to { EpisodePlayerScreen(vm, nav, it.arguments?.getString("itemId").orEmpty()) },
    )

    /** Left on a movie opens the A-Z panel, Left on its letter the categories. */
    private fun openCategoriesFrom(movie: String, letter: String) {
        // The node is focused before the key press because the Left key goes to the focused node;
        // each panel's title is awaited so the next node to focus exists.
        compose.onNodeWithText(movie).requestFocus().performKeyInput { pressKey(Key.DirectionLeft) }
        waitForText("A-Z")
        compose.onNodeWithText(letter).requestFocus().performKeyInput { pressKey(Key.DirectionLeft) }
        waitForText("Categorias")
    }

    @Test
    fun theMovieListShowsTheSyncedMoviesAndACategoryNarrowsIt() {
        val host = ScreenTestHost(TestFixture.syncedContainer().first)
        host.show(compose, "movies", host.catalogRoutes())
        waitForText("Resgate na Serra")
        waitForText("Fronteira Final")
        waitForText("Casamento Trocado")

        // From the first movie, whose letter is R, the categories open; choosing Comédia must
        // leave only Casamento Trocado of the three movies.
        openCategoriesFrom("Resgate na Serra", "R")
        compose.onNodeWithText("Comédia").performClick()
        waitForGone("Resgate na Serra")
        compose.onAllNodesWithText("Fronteira Final").assertCountEquals(0)
        compose.onAllNodesWithText("Casamento Trocado").assertCountEquals(1)
    }

    @Test
    fun aMovieLeftAndOpenedAgainResumesAndRestartStartsAtZero() {
        val (container, serverId) = TestFixture.syncedContainer()
        // Ids are the server id, a colon and the item's own id; 201 is the movie this test opens,
        // Resgate na Serra.
        val movieId = "$serverId:201"
        val player = container.player
        val host = ScreenTestHost(container)
        host.show(compose, "movies", host.catalogRoutes())
        waitForText("Resgate na Serra")
        compose.onNodeWithText("Resgate na Serra").performClick()
        waitForText("Recomeçar")
        waitForText("2021 · Ação · 7.1")

        // Under Robolectric a movie runs to its end at once, so the test notes where it starts.
        val startedAt = mutableListOf<Long>()
        // Records the playback position at each new media item, so open can tell where the movie
        // began even if it has already moved on by the time the wait checks.
        player.player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                if (mediaItem != null) startedAt += player.player.currentPosition
            }
        })
        // Clears earlier starts, clicks the button and waits until the player holds this movie and
        // a start is recorded; only the first start is returned, so a later transition cannot
        // change the result.
        fun open(button: String): Long {
            startedAt.clear()
            waitForText(button)
            compose.onNodeWithText(button).performClick()
            waitPlayer("$button: movie started") { player.state.value.itemId == movieId && startedAt.isNotEmpty() }
            return startedAt.first()
        }
        // Popping the back stack leaves the player screen; the stored resume position is read only
        // after the player has cleared its item.
        fun leave() {
            compose.runOnIdle { host.nav.popBackStack() }
            waitPlayer("stopped") { player.state.value.itemId == null }
        }

        // Sequence: Assistir starts at 0, a pause at 20000 ms is stored as the resume position,
        // Assistir then starts at 20000, and Recomeçar starts at 0 again.
        assertEquals(0L, open("Assistir"))
        // The user stops at 0:20 and leaves the player.
        player.player.pause()
        player.player.seekTo(20_000)
        // Both the paused status and the exact position are awaited, so leave cannot run before
        // the seek has landed.
        waitPlayer("paused at 0:20") { player.state.value.status == PlayerStatus.Paused && player.player.currentPosition == 20_000L }
        leave()
        assertEquals(20_000L, runBlocking { container.library.resumePosition(container.library.activeProfileId(), PlaybackType.VOD, movieId) })

        assertEquals(20_000L, open("Assistir"))
        leave()
        assertEquals(0L, open("Recomeçar"))
    }

    @Test
    fun seriesDetailListsTheSecondSeasonsEpisodes() {
        val host = ScreenTestHost(TestFixture.syncedContainer().first)
        host.show(compose, "series", host.catalogRoutes())
        waitForText("Vila Serena")
        compose.onNodeWithText("Vila Serena").performClick()
        waitForText("E1 · Chegada")
        // Choosing the second season must replace the first season's list: its two episodes appear
        // and E1 · Chegada is gone.
        compose.onNodeWithText("Temporada 2").performClick()
        waitForText("E1 · Retorno")
        waitForText("E2 · Tempestade")
        compose.onAllNodesWithText("E1 · Chegada").assertCountEquals(0)
    }

    @Test
    fun anEpisodePlaysAndTheNextOneFollowsAtItsEnd() {
        val (container, serverId) = TestFixture.syncedContainer()
        // Autoplay is switched on before the screens are shown, because the test relies on the
        // next episode starting on its own.
        runBlocking { container.settings.update(TechnicalSettings(autoplayNextEpisode = true)) }
        val player = container.player
        val host = ScreenTestHost(container)
        host.show(compose, "series", host.catalogRoutes())
        waitForText("Vila Serena")
        compose.onNodeWithText("Vila Serena").performClick()
        waitForText("E1 · Chegada")
        compose.onNodeWithText("E1 · Chegada").performClick()
        // 3011 is the episode clicked here, E1 · Chegada; 3012 is the one expected to follow it.
        waitPlayer("first episode playing") { player.state.value.itemId == "$serverId:3011" }
        // Each episode started leaves its line in the history; the player may already be further on.
        val profileId = runBlocking { container.library.activeProfileId() }
        // The history flow is read afresh at each poll, and any entry for the next episode passes,
        // whatever the player shows at that moment.
        waitPlayer("second episode started") { runBlocking { container.library.history(profileId).first() }.any { it.itemId == "$serverId:3012" } }
    }

    @Test
    fun aLockedCategoryAsksForThePinBeforeOpening() {
        val (container, serverId) = TestFixture.syncedContainer()
        container.pinManager.setPin("1234")
        runBlocking { container.settings.update(TechnicalSettings(hideBlockedContent = false)) }
        // With a PIN set and blocked content kept visible, blocking category 20 for the active
        // profile makes it appear with a lock instead of vanishing.
        runBlocking { container.library.toggleBlocked(container.library.activeProfileId(), "VOD_CATEGORY", "$serverId:20") }
        val host = ScreenTestHost(container)
        host.show(compose, "movies", host.catalogRoutes())
        waitForText("Casamento Trocado")

        openCategoriesFrom("Casamento Trocado", "C")
        waitForText("🔒 Ação")
        compose.onNodeWithText("🔒 Ação").performClick()
        waitForText("Digite o PIN")
        // A wrong PIN must show the error and keep the dialog open; the field is then replaced
        // rather than typed into, so 1234 does not follow 0000.
        compose.onNodeWithText("PIN").performTextInput("0000")
        compose.onNodeWithText("Confirmar").performClick()
        waitForText("PIN incorreto")
        compose.onNodeWithText("PIN").performTextReplacement("1234")
        compose.onNodeWithText("Confirmar").performClick()
        // Once the right PIN is accepted, the Ação category applies: the comedy leaves, and the
        // two action movies show.
        waitForGone("Casamento Trocado")
        waitForText("Resgate na Serra")
        waitForText("Fronteira Final")
    }
}
