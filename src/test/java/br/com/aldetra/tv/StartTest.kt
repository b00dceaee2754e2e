/*
 * Launches the leanback launcher activity against StubServer.licence. It checks that the app stops
 * at the blocked screen showing this device's activation code, and that pressing retry sends
 * another licence request without unlocking. Requests are counted by the server's "LICENSE <code>"
 * log lines.
 */
package br.com.aldetra.tv

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.licensing.LicenseManager
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theStartStopsAtTheBlockedScreenAndRetryAsksAgain() {
        val licence = StubServer.licence
        System.setProperty(LicenseManager.URL_PROPERTY, licence.baseUrl)
        val app = ApplicationProvider.getApplicationContext<SmartIPTVApplication>()
        // !! fails the test at once if the manifest has no leanback launcher activity.
        val intent = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<MainActivity>(intent).use {
            val code = app.container.licensing.activationCode
            val asked = { licence.log.count { it == "LICENSE $code" } }
            // Waits up to 20 s of real time for the blocked message naming this device.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Aparelho $code não ativado")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(code).assertExists()
            compose.onNodeWithText("Código do aparelho").assertExists()
            // The count is taken before the click, so only a request sent after it passes the wait
            // below.
            val before = asked()
            compose.onNodeWithText("Tentar novamente").performClick()
            compose.waitUntil(20_000) { asked() > before }
            // This is checked as soon as the new request shows in the log.
            assertTrue(!app.container.licensing.state.value.allowsUsage)
        }
    }
}
