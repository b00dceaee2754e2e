/*
 * Runs the sync coordinator against the stub panel on an in-memory database. A full sync indexes
 * live channels with their variants, categories and EPG programs, and records a success report. A
 * sync with a wrong password fails at the account step and keeps the earlier channels. The Xtream
 * client's login check reports a refusal and an unreachable server with their messages.
 */
package br.com.aldetra.tv.sync

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.StubServer
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.matcher.CanonicalCatalogRepository
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.xtream.XtreamClient
import br.com.aldetra.tv.xtream.XtreamException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncCoordinatorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    private val vault = CredentialVault(app)
    private val panel = StubServer.panel
    private val sync = SyncCoordinator(db, vault, XtreamClient(), ChannelNameNormalizer(), CanonicalCatalogRepository(app), XmlTvParser())

    /**
     * Seeds server s1 as active, profile p1 and the stub login in the vault, which the sync reads
     * before contacting the panel.
     */
    private fun addServer() = runBlocking {
        db.serverDao().upsert(ServerProfileEntity("s1", "Painel", panel.baseUrl, isActive = true))
        db.profileDao().upsert(UserProfileEntity("p1", "Sala"))
        vault.save("s1", StubServer.USER, StubServer.PASSWORD)
    }

    @Test
    fun syncIndexesTheCatalogue() = runBlocking {
        addServer()
        val steps = mutableListOf<SyncProgress>()
        val count = sync.sync("s1") { steps += it }

        val channels = db.liveDao().channelsNow("s1").associateBy { it.id }
        val variants = db.liveDao().variantsNow("s1").groupBy { it.logicalChannelId }
        // Sorted by stream id, Globo's three streams resolve to regions SP, SP and RJ and to
        // classes FHD, HD and HD, all under the one logical channel s1:globo.
        assertEquals(listOf("SP", "SP", "RJ"), variants.getValue("s1:globo").sortedBy { it.streamId }.map { it.region })
        assertEquals(listOf("FHD", "HD", "HD"), variants.getValue("s1:globo").sortedBy { it.streamId }.map { it.resolutionClass })
        assertEquals("Globo", channels.getValue("s1:globo").displayName)
        // The channel's name and EPG id came from the canonical catalogue, which mappingSource
        // records as CATALOG.
        assertEquals("CATALOG", channels.getValue("s1:globo").mappingSource)
        assertEquals("globo.br", channels.getValue("s1:globo").epgChannelId)
        assertEquals(listOf("HEVC", "H264"), variants.getValue("s1:sbt").sortedByDescending { it.streamId }.map { it.codec })
        assertEquals(4, db.liveDao().categoriesNow("s1").size)
        assertEquals(3, db.vodDao().categoriesNow("s1").size + db.seriesDao().categoriesNow("s1").size)
        // The returned count uses logical channels, not the 12 raw streams, plus four other items.
        assertEquals(channels.size + 3 + 1, count)
        val report = db.serverDao().report("s1").first()!!
        assertTrue(report.success)
        assertEquals(12, report.liveStreams)
        assertTrue(report.programs > 0)
        assertEquals("Active", db.serverDao().byId("s1")!!.status)
        // The last progress step is Concluído, with all 12 streams done.
        assertEquals(SyncProgress("Concluído", 12, 12), steps.last())
    }

    @Test
    fun aFailingStepKeepsTheEarlierDataAndRecordsTheStep() = runBlocking {
        addServer()
        sync.sync("s1")
        val before = db.liveDao().channelsNow("s1")
        // Changing only the vault password makes the next sync's login fail.
        vault.save("s1", StubServer.USER, "errada")

        val failure = assertThrows(SyncException::class.java) { runBlocking { sync.sync("s1") } }

        assertEquals("Conta", failure.step)
        // The failed sync leaves the channels of the first sync as they were.
        assertEquals(before, db.liveDao().channelsNow("s1"))
        val report = db.serverDao().report("s1").first()!!
        assertFalse(report.success)
        assertEquals("Conta", report.failedStep)
        // The report names the failed step and carries the panel's refusal message.
        assertEquals("Usuário ou senha inválidos", report.error)
    }

    @Test
    fun loginTestReportsTheRefusalAndAnUnreachableServer() {
        val client = XtreamClient()
        assertEquals("Active", client.account(panel.baseUrl, StubServer.USER, StubServer.PASSWORD).status)
        val refused = assertThrows(XtreamException::class.java) { client.account(panel.baseUrl, StubServer.USER, "errada") }
        assertEquals("Usuário ou senha inválidos", refused.message)
        // Nothing answers at this address, so the client must report the server as unreachable
        // rather than refused.
        val unreachable = assertThrows(XtreamException::class.java) { client.account("http://127.0.0.1:9", "u", "p") }
        assertTrue(unreachable.message!!.startsWith("Servidor inacessível"))
    }
}
