/*
 * Checks CrashDiagnostics under Robolectric against FakeMediaStore, reading the Downloads entries
 * back through downloads(). It tests that a session and its marks land in files/startup_trace.txt
 * and are mirrored into a single Downloads entry. It also tests that a crash goes to
 * files/last_crash.txt and to a timestamped download while adding a FATAL line to the trace.
 * Finally, it tests that a crash left over from an earlier run is exported only once.
 */
package br.com.aldetra.tv

import android.app.Application
import android.content.Context
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashDiagnosticsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Runs before each test so the provider is registered before CrashDiagnostics writes anything.
     */
    @Before
    fun installMediaStore() = FakeMediaStore.install()

    /** Display names and contents of the text files in Downloads, in insertion order. */
    private fun downloads(): List<Pair<String, String>> {
        val resolver = context.contentResolver
        val rows = mutableListOf<Pair<String, String>>()
        // A null projection returns all columns. A null sort falls to FakeMediaStore's _id order,
        // which gives insertion order.
        resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)?.use { c ->
            val name = c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
            val id = c.getColumnIndexOrThrow(MediaStore.Downloads._ID)
            while (c.moveToNext()) {
                val uri = android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(id))
                // A row whose file cannot be opened reads as empty text instead of failing the
                // test.
                val text = resolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }.orEmpty()
                rows += c.getString(name) to text
            }
        }
        return rows
    }

    @Test
    fun sessionAndMarksWriteTheTraceAndExportItToDownloads() {
        CrashDiagnostics.startSession(context)
        CrashDiagnostics.mark(context, "MainActivity.onCreate")

        val trace = File(context.filesDir, "startup_trace.txt").readText()
        // This ties the test to the exact name and version string written at the head of the
        // trace.
        assertTrue(trace.startsWith("AldeTra 0.1.42-firetv.1"))
        // Only MainActivity is marked here, so this entry must come from startSession itself.
        assertTrue(trace.contains("Application.onCreate"))
        assertTrue(trace.contains("MainActivity.onCreate"))
        val exported = downloads().filter { it.first == "AldeTra-FireTV-diagnostico.txt" }
        // startSession and mark each write the trace, yet exactly one Downloads entry with this
        // name may exist.
        assertEquals("the trace is replaced, not duplicated", 1, exported.size)
        assertEquals(trace, exported.single().second)
    }

    @Test
    fun crashIsWrittenInternallyAndToATimestampedDownload() {
        CrashDiagnostics.startSession(context)
        CrashDiagnostics.writeCrash(context, Thread.currentThread(), IllegalStateException("boom"))

        val report = File(context.filesDir, "last_crash.txt").readText()
        assertTrue(report.contains("IllegalStateException: boom"))
        val crash = downloads().single { it.first.startsWith("AldeTra-FireTV-crash-") }
        // The name carries eight digits, a dash, then six digits.
        assertTrue(crash.first.matches(Regex("AldeTra-FireTV-crash-\\d{8}-\\d{6}\\.txt")))
        assertEquals(report, crash.second)
        assertTrue(File(context.filesDir, "startup_trace.txt").readText().contains("FATAL: java.lang.IllegalStateException: boom"))
    }

    @Test
    fun pendingCrashIsExportedOnceAndTheInternalCopyDeleted() {
        // Simulates a crash report left behind by an earlier run.
        val pending = File(context.filesDir, "last_crash.txt").apply { writeText("old crash") }

        CrashDiagnostics.exportPendingInternalCrash(context)
        // The second call must find nothing to export, which the one-element list below checks.
        CrashDiagnostics.exportPendingInternalCrash(context)

        assertFalse(pending.exists())
        val recovered = downloads().filter { it.first.startsWith("AldeTra-FireTV-crash-recuperado-") }
        assertEquals(listOf("old crash"), recovered.map { it.second })
    }
}
