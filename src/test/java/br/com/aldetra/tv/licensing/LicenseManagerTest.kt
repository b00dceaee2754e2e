/*
 * Exercises LicenseManager's first check against three servers: StubServer.licence, a local
 * HttpServer that signs with a freshly generated Ed25519 key, and a closed loopback port. Each
 * test sets LicenseManager.URL_PROPERTY before building the manager, calls start(), then uses
 * checked() to wait for the first state past CHECKING. @After stops any local server and clears
 * the property so the next test does not inherit it.
 */
package br.com.aldetra.tv.licensing

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.StubServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenseManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set only by serve(), so tests using other servers leave it null and stop() skips it.
     */
    private var server: HttpServer? = null

    @After
    fun stop() {
        server?.stop(0)
        System.clearProperty(LicenseManager.URL_PROPERTY)
    }

    /**
     * Blocks for at most 10 s and throws TimeoutCancellationException if the state never leaves
     * CHECKING.
     */
    private fun checked(manager: LicenseManager): LicenseSnapshot = runBlocking {
        withTimeout(10_000) { manager.state.first { it.code != LicenseCode.CHECKING } }
    }

    /** A local server that answers every licence request with the given body and counts the requests. */
    private fun serve(body: (device: String) -> String): AtomicInteger {
        // The counter is atomic because HttpServer runs handlers on its own threads while the test
        // thread polls it.
        val requests = AtomicInteger()
        // Port 0 lets the system pick a free port, which is read back from address.port for the
        // URL property.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v1/license") { exchange ->
                requests.incrementAndGet()
                // Takes the value of the device parameter: "device=ABCD-EFGH&x=1" gives
                // "ABCD-EFGH".
                val device = exchange.requestURI.query.substringAfter("device=").substringBefore('&')
                val bytes = body(device).toByteArray()
                // The declared length must equal the bytes written, or the client sees a short
                // body.
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        System.setProperty(LicenseManager.URL_PROPERTY, "http://127.0.0.1:${server!!.address.port}")
        return requests
    }

    @Test
    fun theStandInRefusesAndTheSnapshotCarriesTheActivationCode() {
        System.setProperty(LicenseManager.URL_PROPERTY, StubServer.licence.baseUrl)
        val manager = LicenseManager(app)
        // The state is CHECKING until start() is called, so constructing the manager produces no
        // answer.
        assertEquals(LicenseCode.CHECKING, manager.state.value.code)

        manager.start()
        val refused = checked(manager)

        assertEquals(LicenseCode.NOT_ACTIVATED, refused.code)
        assertFalse(refused.allowsUsage)
        // The code is two groups of four characters from A–Z and 2–9.
        assertTrue(refused.activationCode!!.matches(Regex("[A-Z2-9]{4}-[A-Z2-9]{4}")))
        assertEquals("Aparelho ${refused.activationCode} não ativado", refused.message)
        // A second manager on the same context reports the same code, so the code outlives the
        // instance.
        assertEquals(refused.activationCode, LicenseManager(app).activationCode)
    }

    @Test
    fun anAnswerSignedWithAnotherKeyIsRefusedAndRefreshAsksAgain() {
        // A key generated here, not the one LicenseManager trusts, so a well-formed ACTIVE payload
        // still fails verification.
        val otherKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val requests = serve { device ->
            val payload = JSONObject().put("device", device).put("status", "ACTIVE")
                .put("issuedAt", System.currentTimeMillis()).put("expiresAt", System.currentTimeMillis() + 86_400_000).toString().toByteArray()
            val signature = Signature.getInstance("Ed25519").apply { initSign(otherKey.private); update(payload) }.sign()
            JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signature)).toString()
        }
        val manager = LicenseManager(app)
        manager.start()
        val first = checked(manager)
        assertEquals(LicenseCode.INVALID_SIGNATURE, first.code)
        assertFalse(first.allowsUsage)

        // start() is called again before refreshNow(). The exact count of 2 below shows these add
        // just one request by the time the counter is read.
        manager.start()
        manager.refreshNow()
        val deadline = System.currentTimeMillis() + 10_000
        while (requests.get() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(2, requests.get())
        // The second refused answer leaves the state equal to the first snapshot.
        assertEquals(first, manager.state.value)
    }

    @Test
    fun anUnreachableServerWithoutACachedAnswerDoesNotAllowUse() {
        // Nothing is expected to listen on this loopback port, so the connection fails.
        System.setProperty(LicenseManager.URL_PROPERTY, "http://127.0.0.1:9")
        val manager = LicenseManager(app)
        manager.start()
        val snapshot = checked(manager)
        assertEquals(LicenseCode.UNREACHABLE, snapshot.code)
        assertFalse(snapshot.allowsUsage)
        // No answer was cached before this check, so the snapshot cannot come from cache.
        assertFalse(snapshot.fromCache)
    }
}
