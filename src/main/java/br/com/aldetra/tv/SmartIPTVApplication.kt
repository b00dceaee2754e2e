package br.com.aldetra.tv

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SmartIPTVApplication : Application() {
    /** Created on first read, once, whichever thread reads it first. */
    val container: AppContainer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        CrashDiagnostics.startSession(this)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            CrashDiagnostics.writeCrash(this, thread, throwable)
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Work that may run behind the first frame: the adult-category pass over the stored servers. */
    fun startBackgroundInitialization() {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { container.adultContentPolicy.applyAllServers() }
                .onFailure { CrashDiagnostics.mark(this@SmartIPTVApplication, "Background initialization failed: $it") }
        }
    }
}
