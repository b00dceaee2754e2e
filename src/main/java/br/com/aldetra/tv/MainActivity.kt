/*
 * Hosts the Compose UI and starts it only after the legacy storage permission question is settled,
 * so diagnostics can reach Downloads from the start. onCreate either starts the UI directly or
 * requests the permission, and onRequestPermissionsResult then starts it. startUi runs its body at
 * most once per activity instance. Leaving the app or stopping the activity halts the player, but
 * only after the UI has started.
 */
package br.com.aldetra.tv

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import br.com.aldetra.tv.ui.SmartIPTVApp
import br.com.aldetra.tv.ui.theme.SmartIPTVTheme

class MainActivity : ComponentActivity() {
    /**
     * Set by startUi. It blocks a second start and keeps the lifecycle callbacks from reaching the
     * container before the UI has started.
     */
    private var uiStarted = false

    private val smartApp: SmartIPTVApplication
        get() = application as SmartIPTVApplication

    private val appContainer: AppContainer
        get() = smartApp.container

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashDiagnostics.mark(this, "MainActivity.onCreate fireTv=${BuildConfig.IS_FIRE_TV}")
        Log.i(TAG, "MainActivity.onCreate fireTv=${BuildConfig.IS_FIRE_TV}")

        if (CrashDiagnostics.needsLegacyStoragePermission(this)) {
            CrashDiagnostics.mark(this, "Requesting legacy Downloads permission")
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_STORAGE
            )
            // Returns without a UI. onRequestPermissionsResult calls startUi whether or not the
            // permission was granted.
            return
        }

        startUi()
    }

    /**
     * Starts Compose once, after the optional legacy-storage permission request has a
     * result.
     */
    private fun startUi() {
        if (uiStarted) return
        uiStarted = true

        // Exported before background initialization and the Compose start, so a report from an
        // earlier run gets copied out even if this startup fails.
        CrashDiagnostics.exportPendingInternalCrash(this)
        CrashDiagnostics.mark(this, "Downloads diagnostics available; starting UI")

        val container = appContainer
        smartApp.startBackgroundInitialization()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            SmartIPTVTheme {
                SmartIPTVApp(container = container)
            }
        }
        CrashDiagnostics.mark(this, "Compose content installed")
    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Android")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_STORAGE) {
            // An empty result array reads as not granted. The UI starts either way, but without
            // the permission no public copies are written.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            CrashDiagnostics.mark(
                this,
                "Legacy Downloads permission result: granted=$granted api=${Build.VERSION.SDK_INT}"
            )
            startUi()
        }
    }

    override fun onUserLeaveHint() {
        if (uiStarted) {
            // Runs from both onUserLeaveHint and onStop, so playback halts on Home and whenever
            // the activity stops.
            appContainer.stopPlayerForBackgroundIfInitialized()
        }
        super.onUserLeaveHint()
    }

    override fun onStop() {
        if (uiStarted) {
            appContainer.stopPlayerForBackgroundIfInitialized()
        }
        super.onStop()
    }

    companion object {
        private const val TAG = "AldeTra"
        private const val REQUEST_STORAGE = 9031
    }
}
