/*
 * Exercises the library repository against a real sync of the stub panel into an in-memory
 * database. It covers block keys for a live channel, toggling blocks, channel customizations,
 * progress history, resetting a profile's customizations, and exporting and importing them as
 * JSON. Each test starts from the server added and synced in the @Before method and from the
 * active profile's id.
 */
package br.com.aldetra.tv.repository

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.StubServer
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.core.PlaybackType
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.matcher.CanonicalCatalogRepository
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.sync.SyncCoordinator
import br.com.aldetra.tv.sync.XmlTvParser
import br.com.aldetra.tv.xtream.XtreamClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    private val normalizer = ChannelNameNormalizer()
    private val xtream = XtreamClient()
    private val vault = CredentialVault(app)
    /**
     * The coordinator and the adult policy share the repository's database, client and vault, so
     * data synced through library.sync lands where the repository reads it.
     */
    private val library = LibraryRepository(
        db, xtream, vault, normalizer,
        SyncCoordinator(db, vault, xtream, normalizer, CanonicalCatalogRepository(app), XmlTvParser()),
        AdultContentPolicy(app, db),
    )
    private lateinit var serverId: String
    private lateinit var profileId: String

    @Before
    fun syncedServer(): Unit = runBlocking {
        serverId = library.addServer("Painel", StubServer.panel.baseUrl, StubServer.USER, StubServer.PASSWORD).id
        profileId = library.activeProfileId()
        library.sync(serverId)
    }

    @Test
    fun liveBlockKeysNameTheBlocksInTheWay(): Unit = runBlocking {
        val globo = "$serverId:globo"
        // A channel outside any blocked category, with no blocks of its own, yields an empty list.
        assertEquals(emptyList<String>(), library.liveBlockKeys(profileId, globo, null))
        library.setMembership(LibraryRepository.myTvId(profileId), globo, true)
        assertTrue(library.isMyTvChannel(globo))
        library.toggleBlocked(profileId, "CUSTOM_CATEGORY", LibraryRepository.myTvId(profileId))
        library.toggleBlocked(profileId, "LIVE_CATEGORY", "$serverId:1")
        // Without a category key, only the channel's server category counts and the blocked Minha
        // TV list is left out.
        assertEquals(listOf("LIVE_CATEGORY:$serverId:1"), library.liveBlockKeys(profileId, globo, null))
        // Passing the key "custom:<profile>:my-tv" adds that list's block after the server
        // category, in that order.
        assertEquals(
            listOf("LIVE_CATEGORY:$serverId:1", "CUSTOM_CATEGORY:$profileId:my-tv"),
            library.liveBlockKeys(profileId, globo, "custom:$profileId:my-tv"),
        )
        // The adult category was blocked by the sync's adult pass.
        assertEquals(listOf("LIVE_CATEGORY:$serverId:9"), library.liveBlockKeys(profileId, "$serverId:canalprivado", null))
    }

    @Test
    fun toggleBlockedFlipsTheBlockAndTheChannelMark(): Unit = runBlocking {
        val espn = "$serverId:espn"
        // toggleBlocked returns the new state, true on adding and false on removing, and mirrors
        // it in the channel customization's blocked flag.
        assertTrue(library.toggleBlocked(profileId, "LIVE", espn))
        assertEquals(listOf("LIVE:$espn"), library.liveBlockKeys(profileId, espn, null))
        assertTrue(db.liveDao().customization(profileId, espn)!!.blocked)
        assertFalse(library.toggleBlocked(profileId, "LIVE", espn))
        assertFalse(library.isBlocked(profileId, "LIVE", espn))
        assertFalse(db.liveDao().customization(profileId, espn)!!.blocked)
    }

    @Test
    fun customizeChannelStartsFromDefaultsOrTheStoredRow(): Unit = runBlocking {
        val sbt = "$serverId:sbt"
        // The second call starts from the row that the first one stored, so the custom name
        // survives the later change.
        library.customizeChannel(profileId, sbt) { it.copy(customName = "SBT Nacional") }
        library.customizeChannel(profileId, sbt) { it.copy(hidden = true, preferredQuality = "FHD") }
        val stored = db.liveDao().customization(profileId, sbt)!!
        assertEquals("SBT Nacional", stored.customName)
        assertTrue(stored.hidden)
        assertEquals("FHD", stored.preferredQuality)
    }

    @Test
    fun progressGoesToHistoryAndResetKeepsFavouritesAndHistory(): Unit = runBlocking {
        // Takes the first movie of the synced catalogue; 20_000 of 60_000 ms are saved as its
        // progress.
        val movie = library.movies(serverId).first().first()
        library.saveProgress(profileId, PlaybackType.VOD, movie.id, 20_000, 60_000)
        library.toggleFavorite(profileId, "VOD", movie.id)
        library.customizeChannel(profileId, "$serverId:sbt") { it.copy(customName = "X") }
        val mine = library.createCustomCategory(profileId, "Esportes favoritos")
        // Category customizations are keyed by server and raw category id, not by profile, yet the
        // reset below still clears them.
        library.setCategoryCustomization(CategoryCustomizationEntity(serverProfileId = serverId, rawCategoryId = "1", customName = "TV aberta"))

        val entry = library.history(profileId).first().single()
        assertEquals(movie.name to 20_000L, entry.title to entry.positionMs)
        assertEquals(20_000L, library.resumePosition(profileId, PlaybackType.VOD, movie.id))

        // The reset keeps history and favourites, removes channel customizations, leaves only
        // Minha TV among the custom categories and clears the category renames.
        library.resetCustomizations(profileId)
        assertEquals(1, library.history(profileId).first().size)
        assertEquals(1, library.favorites(profileId).first().size)
        assertEquals(emptyList<Any>(), library.channelCustomizations(profileId).first())
        assertEquals(listOf("Minha TV"), library.customCategories(profileId).first().map { it.name })
        assertFalse(library.customCategories(profileId).first().any { it.id == mine.id })
        assertEquals(emptyList<Any>(), library.categoryCustomizations(serverId).first())
    }

    @Test
    fun backupRestoresTheSameCustomisationsInAnEmptyProfile(): Unit = runBlocking {
        val backup = CustomizationBackup(db)
        library.customizeChannel(profileId, "$serverId:sbt") { it.copy(customName = "SBT", hidden = true, epgChannelId = "sbt.br") }
        library.setMembership(LibraryRepository.myTvId(profileId), "$serverId:globo", true)
        library.setMembership(library.createCustomCategory(profileId, "Notícias").id, "$serverId:globonews", true)
        // The export must not carry the server password.
        val json = backup.exportAsJson(profileId)
        assertFalse(json.contains(StubServer.PASSWORD))

        val other = library.createProfile("Outro", isKids = false).id
        // Imports into a new profile whose only list is its default Minha TV; the channel rows
        // must match the source's with just the profile id swapped.
        backup.importJson(other, json)

        assertEquals(
            library.channelCustomizations(profileId).first().map { it.copy(profileId = other) },
            library.channelCustomizations(other).first(),
        )
        val categories = library.customCategories(other).first()
        assertEquals(listOf("Minha TV", "Notícias"), categories.map { it.name })
        // Memberships follow their lists: Minha TV maps onto the target's own my-tv id, and the
        // other list onto the id it got on import.
        assertEquals(listOf("$serverId:globo"), library.customCategoryMembershipIdsFlow("$other:my-tv").first())
        assertEquals(listOf("$serverId:globonews"), library.customCategoryMembershipIdsFlow(categories[1].id).first())

        // A blank file fails with its own message and broken JSON fails too; neither adds
        // categories, so the count stays at two.
        assertEquals("Arquivo vazio.", assertThrows(IllegalArgumentException::class.java) { runBlocking { backup.importJson(other, " ") } }.message)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { backup.importJson(other, "{\"channels\": 3") } }
        assertEquals(2, library.customCategories(other).first().size)
    }
}
