/*
 * Records a startup trace and crash reports in app-internal files and mirrors them into the shared
 * Downloads folder, so they can be read without logcat. startSession rewrites the trace, mark
 * appends to it, and each call re-exports the whole trace over one fixed-name public file.
 * writeCrash saves the report internally and also as a new timestamped public file.
 * exportPendingInternalCrash later copies a leftover internal report out and deletes it once
 * written. Public writes go through the file system below API 29 and through MediaStore from API
 * 29 on.
 */
package br.com.aldetra.tv

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persists launch diagnostics outside logcat, in internal storage and in the public
 * Downloads folder.
 */
object CrashDiagnostics {
    /**
     * Internal crash file. exportPendingInternalCrash deletes it only after copying it to
     * Downloads.
     */
    private const val INTERNAL_CRASH = "last_crash.txt"
    private const val INTERNAL_TRACE = "startup_trace.txt"
    /**
     * Fixed public name that every export overwrites, so Downloads holds only the latest trace.
     */
    private const val PUBLIC_TRACE = "AldeTra-FireTV-diagnostico.txt"
    private const val TAG = "AldeTra"

    /**
     * Synchronized on the object, so calls from different threads do not interleave their appends
     * or race on the public file.
     */
    @Synchronized
    fun startSession(context: Context) {
        val header = buildString {
            appendLine("AldeTra ${BuildConfig.VERSION_NAME}")
            appendLine("Platform: ${BuildConfig.PLATFORM_NAME}")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android/Fire OS API: ${Build.VERSION.SDK_INT}")
            appendLine("Started: ${nowHuman()}")
            appendLine("----------------------------------------")
            appendLine("${nowHuman()} Application.onCreate")
        }
        // writeText truncates the trace left by the previous run, so the trace covers only the
        // current session. Write errors are swallowed and do not interrupt startup.
        runCatching { File(context.filesDir, INTERNAL_TRACE).writeText(header) }
        exportTrace(context)
    }

    @Synchronized
    fun mark(context: Context, message: String) {
        runCatching { File(context.filesDir, INTERNAL_TRACE).appendText("${nowHuman()} $message\n") }
        exportTrace(context)
        Log.i(TAG, message)
    }

    @Synchronized
    fun writeCrash(context: Context, thread: Thread, throwable: Throwable) {
        val report = buildString {
            appendLine("AldeTra ${BuildConfig.VERSION_NAME}")
            appendLine("Platform: ${BuildConfig.PLATFORM_NAME}")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android/Fire OS API: ${Build.VERSION.SDK_INT}")
            appendLine("Date: ${nowHuman()}")
            appendLine("Thread: ${thread.name}")
            appendLine()
            appendLine(throwable.stackTraceToString())
        }

        // Each step is wrapped on its own, so a failure in one still lets the others run while the
        // process is going down.
        runCatching { File(context.filesDir, INTERNAL_CRASH).writeText(report) }
        runCatching {
            File(context.filesDir, INTERNAL_TRACE).appendText(
                "${nowHuman()} FATAL: ${throwable.javaClass.name}: ${throwable.message.orEmpty()}\n"
            )
        }
        writePublicDownload(
            context = context,
            displayName = "AldeTra-FireTV-crash-${timestampForFile()}.txt",
            text = report,
            replaceExisting = false
        )
        exportTrace(context)
    }

    /**
     * Copies a crash report left by an earlier run into Downloads and deletes the
     * internal copy once it was written.
     */
    @Synchronized
    fun exportPendingInternalCrash(context: Context) {
        val pending = File(context.filesDir, INTERNAL_CRASH)
        // Returns early and keeps the internal file when there is nothing to export or Downloads
        // cannot be written yet, for example before the legacy permission is granted. A later call
        // retries it.
        if (!pending.exists() || !canWritePublicDownloads(context)) return
        val text = runCatching { pending.readText() }.getOrNull() ?: return
        if (writePublicDownload(
                context = context,
                displayName = "AldeTra-FireTV-crash-recuperado-${timestampForFile()}.txt",
                text = text,
                replaceExisting = false
            )
        ) {
            // Deletes only after a confirmed write, so a failed export leaves the report for the
            // next attempt.
            runCatching { pending.delete() }
        }
    }

    fun needsLegacyStoragePermission(context: Context): Boolean {
        // True only on API 28 or lower when WRITE_EXTERNAL_STORAGE is not granted. From API 29 the
        // MediaStore path is used without that permission.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
    }

    private fun exportTrace(context: Context) {
        if (!canWritePublicDownloads(context)) return
        val trace = File(context.filesDir, INTERNAL_TRACE)
        if (!trace.exists()) return
        val text = runCatching { trace.readText() }.getOrNull() ?: return
        writePublicDownload(
            context = context,
            displayName = PUBLIC_TRACE,
            text = text,
            replaceExisting = true
        )
    }

    /**
     * API 29 and above always passes. Older levels pass only once the permission is granted, which
     * is the inverse of needsLegacyStoragePermission on those levels.
     */
    private fun canWritePublicDownloads(context: Context): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    private fun writePublicDownload(
        context: Context,
        displayName: String,
        text: String,
        replaceExisting: Boolean
    ): Boolean {
        return runCatching {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                val directory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )
                // This path writes a plain File, which overwrites any same-named file whatever
                // replaceExisting says.
                if (!directory.exists()) directory.mkdirs()
                File(directory, displayName).writeText(text)
            } else {
                val resolver = context.contentResolver
                // Removes any entry with this name under the Downloads relative path (given with a
                // trailing slash) before inserting, so the trace keeps a single public entry.
                if (replaceExisting) {
                    resolver.delete(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH}=?",
                        arrayOf(displayName, "${Environment.DIRECTORY_DOWNLOADS}/")
                    )
                }

                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, displayName)
                    put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    // IS_PENDING 1 hides the entry from other apps while it is written. It is
                    // reset to 0 after the stream closes, so a partly written file is not exposed.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: error("MediaStore insert returned null")
                resolver.openOutputStream(uri, "w")!!.bufferedWriter(Charsets.UTF_8).use {
                    it.write(text)
                }
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            // Any exception lands in onFailure, is logged, and yields false. This includes a null
            // insert result and a null stream hitting the !!.
            true
        }.onFailure {
            Log.e(TAG, "Unable to write diagnostic file to Downloads: $displayName", it)
        }.getOrDefault(false)
    }

    /**
     * The US locale keeps ASCII digits whatever the device language. A new formatter per call
     * avoids sharing a SimpleDateFormat, which is not thread-safe.
     */
    private fun nowHuman(): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
    }

    /**
     * Compact stamp without spaces or colons, used in crash file names so reports differ down to
     * the second.
     */
    private fun timestampForFile(): String {
        return SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
    }
}
