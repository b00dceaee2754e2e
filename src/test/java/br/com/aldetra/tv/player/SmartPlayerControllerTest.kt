/*
 * Drives the player controller of a container synced against the stub panel and waits on its state
 * flow after each call. Live play picks the variant that the settings and the server region
 * prefer, and a failing variant moves to the next one only while failover is on. Stopping saves a
 * movie's position but not a live channel's, and a password with reserved characters still plays.
 */
package br.com.aldetra.tv.player

import br.com.aldetra.tv.StubServer
import br.com.aldetra.tv.TestFixture
import br.com.aldetra.tv.TestFixture.idleUntil
import br.com.aldetra.tv.core.PlaybackType
import br.com.aldetra.tv.core.QualityPreference
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SmartPlayerControllerTest {
    private val fixture = TestFixture.syncedContainer()
    private val container = fixture.first
    private val serverId = fixture.second
    private val controller = container.player
    /**
     * A getter rather than a stored value, so each read sees the latest state snapshot.
     */
    private val state get() = controller.state.value

    /**
     * Reads the current technical settings, applies the change and writes the result back, so one
     * field changes and the others are kept.
     */
    private fun settings(change: (br.com.aldetra.tv.repository.TechnicalSettings) -> br.com.aldetra.tv.repository.TechnicalSettings) = runBlocking {
        container.settings.update(change(container.settings.technical.first()))
    }

    @Test
    fun playLivePicksTheVariantTheSettingsPreferAndPlays() {
        settings { it.copy(quality = QualityPreference.HD) }
        // With quality HD and region RJ, the expected Globo stream is the RJ HD one.
        runBlocking { container.library.setServerRegion(serverId, "RJ") }

        controller.playLive("$serverId:globo", parentalAuthorized = false)
        idleUntil("playing") { state.status == PlayerStatus.Playing }

        assertEquals("BR: Globo RJ HD", state.currentVariant?.sourceName)
        // Starting a live channel also records it as the active profile's last channel on this
        // server.
        assertEquals("$serverId:globo", runBlocking { container.library.lastLiveChannelId(container.library.activeProfileId(), serverId) })
    }

    @Test
    fun aFailingVariantFailsOverOnlyWhenFailoverIsOn() {
        controller.playLive("$serverId:espn", parentalAuthorized = false)
        // With the default settings the FHD ESPN variant fails and the controller moves on to the
        // HD one.
        idleUntil("failover to the HD stream") { state.status == PlayerStatus.Playing }
        assertEquals("BR: ESPN HD", state.currentVariant?.sourceName)

        settings { it.copy(autoFailover = false) }
        controller.playLive("$serverId:espn", parentalAuthorized = false)
        // Without failover the controller stays on the first variant it tried and ends Failed.
        idleUntil("failure") { state.status is PlayerStatus.Failed }
        assertEquals("BR: ESPN FHD", state.currentVariant?.sourceName)
    }

    @Test
    fun aMoviesProgressIsSavedOnStopAndALiveChannelsIsNot() {
        val movieId = "$serverId:201"
        controller.playMovie(movieId, restart = false)
        idleUntil("movie playing") { state.status == PlayerStatus.Playing }
        // The user pauses at 0:20 and leaves the app.
        controller.player.pause()
        controller.player.seekTo(20_000)
        idleUntil("paused at 0:20") { state.status == PlayerStatus.Paused && controller.player.currentPosition == 20_000L }
        // Stopping for background clears the item and returns to Idle; the movie's position is
        // then read back for the active profile.
        controller.stopForBackground()
        idleUntil("idle") { state.status == PlayerStatus.Idle && state.itemId == null }

        val profileId = runBlocking { container.library.activeProfileId() }
        val saved = runBlocking { container.library.resumePosition(profileId, PlaybackType.VOD, movieId) }
        assertEquals(20_000L, saved)

        controller.playLive("$serverId:sbt", parentalAuthorized = false)
        // Played on for a while (on a loaded machine the short stand-in stream may already have ended).
        idleUntil("live playing", timeoutMs = 40_000) { state.status == PlayerStatus.Ended || (state.status == PlayerStatus.Playing && controller.player.currentPosition > 1_000) }
        controller.stopPlayback()
        idleUntil("stopped") { state.status == PlayerStatus.Idle }
        val live = runBlocking { container.library.history(profileId).first() }.single { it.type == "LIVE" }
        assertEquals(0L, live.positionMs)
    }

    @Test
    fun aPasswordWithReservedCharactersPlaysALiveChannel() {
        val password = "s3nha! 7"
        val data = File.createTempFile("panel", ".json").apply {
            deleteOnExit()
            // Copies the panel data with the stub's quoted password replaced, so the second panel
            // accepts only the new password.
            writeText(File("stubs/panel_data.json").readText().replace("\"${StubServer.PASSWORD}\"", "\"$password\""))
        }
        val panel = StubServer("xtream_panel.py", "--data", data.path)
        val server = runBlocking { container.library.addServer("Senha", panel.baseUrl, StubServer.USER, password).id.also { container.library.sync(it) } }

        controller.playLive("$server:sbt", parentalAuthorized = false)
        // Ended also counts, as long as the controller reached the channel on the new server.
        idleUntil("playing") { state.status.let { it == PlayerStatus.Playing || it == PlayerStatus.Ended } && state.logicalChannelId == "$server:sbt" }
    }
}
