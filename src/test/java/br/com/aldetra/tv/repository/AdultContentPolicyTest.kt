/*
 * Tests the adult-content policy on an in-memory Room database. A pass over all servers blocks
 * each category with an adult name for both profiles, and a later pass leaves out a block the user
 * removed. The name check matches whole terms and age marks, not substrings.
 */
package br.com.aldetra.tv.repository

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.ContentBlockEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdultContentPolicyTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Allows queries on the main thread, which Room refuses by default.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()

    @Test
    fun blocksAdultCategoriesOncePerProfileAndKeepsAUserUnblock() = runBlocking {
        db.serverDao().upsert(ServerProfileEntity("s1", "Painel", "http://x"))
        listOf("p1", "p2").forEach { db.profileDao().upsert(UserProfileEntity(it, it)) }
        db.liveDao().upsertCategories(listOf(RawLiveCategoryEntity("s1", "1", "Esportes", 0), RawLiveCategoryEntity("s1", "9", "Adultos XXX", 1)))
        db.vodDao().upsertCategories(listOf(VodCategoryEntity("s1", "20", "Cine Erótico", 0)))
        db.seriesDao().upsertCategories(listOf(SeriesCategoryEntity("s1", "30", "Séries +18", 0), SeriesCategoryEntity("s1", "31", "Drama", 1)))
        val policy = AdultContentPolicy(app, db)

        // Blocked ids take the form "server:rawId", so s1's category 9 becomes s1:9; Esportes and
        // Drama stay unblocked.
        policy.applyAllServers()
        val expected = setOf(
            ContentBlockEntity("p1", "LIVE_CATEGORY", "s1:9"),
            ContentBlockEntity("p1", "VOD_CATEGORY", "s1:20"),
            ContentBlockEntity("p1", "SERIES_CATEGORY", "s1:30"),
        )
        assertEquals(expected, db.profileDao().blocksNow("p1").toSet())
        // p2 gets its own three blocks, because blocks are kept per profile.
        assertEquals(3, db.profileDao().blocksNow("p2").size)

        db.profileDao().unblock("p1", "LIVE_CATEGORY", "s1:9")
        // Re-applying the server leaves the removed block off while the other two stay.
        policy.applyServer("s1")
        assertEquals(expected - ContentBlockEntity("p1", "LIVE_CATEGORY", "s1:9"), db.profileDao().blocksNow("p1").toSet())
    }

    @Test
    fun adultNamesMatchAsWholeTermsAndAgeMarks() {
        // Accents, case and the spacing around + do not matter, and "xxx" counts inside a longer
        // name.
        listOf("Erótico", "18+", "+ 18", "Canais 18 +", "adult swim xxx", "PORNO HD").forEach {
            assertTrue(it, AdultContentPolicy.isAdultCategoryName(it))
        }
        // Digits next to 18 break the age mark, "sex" inside a word does not count, and "Adult"
        // alone is not a term.
        listOf("118+", "18+5", "Sussex", "Adult Swim", "Sexta-feira", "Filmes").forEach {
            assertFalse(it, AdultContentPolicy.isAdultCategoryName(it))
        }
    }
}
