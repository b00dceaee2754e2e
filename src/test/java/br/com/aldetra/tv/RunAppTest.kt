package br.com.aldetra.tv

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.licensing.LicenseManager
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * The start: launches the manifest's leanback launcher activity under Robolectric with the licence
 * stand-in of stubs/ running and the app pointed at it, runs -Drun.seconds (default 5) of simulated
 * time and writes ${shot.dir}/run-app.png.
 *   mvn test -Dtest=RunAppTest -Dshot.dir=target/shots -Drun.seconds=5
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class RunAppTest {
    @Test
    fun startLauncherActivity() {
        System.setProperty(LicenseManager.URL_PROPERTY, StubServer.licence.baseUrl)
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = ctx.packageManager.getLeanbackLaunchIntentForPackage(ctx.packageName)
            ?: ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        assertNotNull("no launcher activity in the manifest", intent)
        intent!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<android.app.Activity>(intent).use { scenario ->
            val seconds = System.getProperty("run.seconds", "5").toLong()
            repeat((seconds * 10).toInt()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(5)   // let real background threads (IO, the licence check) move too
            }
            scenario.onActivity { println("RUNNING ${it.javaClass.name}") }
            ScreenCapture.save("run-app.png")
        }
    }
}
