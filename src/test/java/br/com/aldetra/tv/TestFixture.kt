package br.com.aldetra.tv

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.licensing.LicenseManager
import br.com.aldetra.tv.repository.TechnicalSettings
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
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
            resumeUiDispatcher()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
        }
        assertTrue("timed out waiting for $what", condition())
    }

    /**
     * Compose's UI dispatcher of the main thread lives as long as the process. When a test ends while the dispatcher
     * waits for its turn on the main looper, the looper reset drops that turn and the dispatcher, which believes it
     * is still coming, never runs again. Each turn of the loop here runs its frame: its queued work, then what waits
     * for the frame.
     */
    private fun resumeUiDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
        (callback as Choreographer.FrameCallback).doFrame(SystemClock.uptimeMillis() * 1_000_000)
    }
}
