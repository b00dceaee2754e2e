package br.com.aldetra.tv

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.licensing.LicenseManager
import br.com.aldetra.tv.repository.TechnicalSettings
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Test helper: the real AppContainer on the stand-ins, with a server added from the panel stand-in and synced. */
object TestFixture {
    fun container(): AppContainer {
        System.setProperty(LicenseManager.URL_PROPERTY, StubServer.licence.baseUrl)
        // The settings DataStore is one per process, so a value another test stored would carry over.
        return AppContainer(ApplicationProvider.getApplicationContext<Application>())
            .also { runBlocking { it.settings.update(TechnicalSettings()) } }
    }

    fun syncedContainer(): Pair<AppContainer, String> {
        val container = container()
        val serverId = runBlocking {
            container.library.addServer("Painel", StubServer.panel.baseUrl, StubServer.USER, StubServer.PASSWORD).id
                .also { container.library.sync(it) }
        }
        return container to serverId
    }

    /** Runs the main looper on its fake clock (and lets real threads move) until the condition holds. */
    fun idleUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
        }
        assertTrue("timed out waiting for $what", condition())
    }
}
