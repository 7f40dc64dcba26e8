/*
 * Records the most recent uncaught exception as a text file in the app's files directory and reads
 * it back as a PendingCrashReport on a later run. It can also copy that file into the cache for
 * sharing through a FileProvider. The report is a block of key=value header lines, then a blank
 * line, then the stack trace, and readPendingCrashReport parses that same layout. Each report gets
 * an id built from its text and the file's modification time. markLatestCrashUploaded stores that
 * id in a marker file, and while the marker matches, the report is no longer returned as pending.
 */
package com.example.tripforfun

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private const val APP_CRASH_REPORTER_TAG = "TripForFunCrash"

internal object AppCrashReporter {
    private const val CRASH_DIR = "crash_reports"
    private const val LATEST_CRASH_FILE = "latest_uncaught_crash.txt"
    private const val LATEST_UPLOAD_MARKER_FILE = "latest_uncaught_crash.uploaded"
    private const val MAX_STACK_REPORT_CHARS = 32_000

    /**
     * Makes install idempotent, so the handler is never wrapped around itself.
     */
    private var installed = false

    fun install(context: Context) {
        if (installed) return
        installed = true

        val appContext = context.applicationContext
        // The previous handler is captured before being replaced, so it still runs after the
        // report is written.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                writeLatestCrash(appContext, thread, throwable)
            }.onFailure { error ->
                Log.e(APP_CRASH_REPORTER_TAG, "Failed to persist crash report.", error)
            }
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    fun readPendingCrashReport(context: Context): PendingCrashReport? {
        val appContext = context.applicationContext
        val file = latestCrashFile(appContext) ?: return null
        // A file that is empty or whitespace-only counts as no pending report.
        val raw = file.readText().takeIf { it.isNotBlank() } ?: return null
        // The id includes the modification time, so identical text written by a later crash still
        // gets a new id and is not hidden by an old marker.
        val clientReportId = buildClientReportId(raw, file.lastModified())
        val uploadedId = latestUploadMarkerFile(appContext)
            ?.takeIf { it.exists() && it.isFile }
            ?.readText()
            ?.trim()
        // Already uploaded reports are not reported again.
        if (uploadedId == clientReportId) return null

        // Header lines of the form key=value, up to the first blank line.
        val metadata = raw
            .lineSequence()
            .takeWhile { it.isNotBlank() }
            .mapNotNull { line ->
                val separatorIndex = line.indexOf('=')
                // Lines with no '=' or a leading '=' are skipped. With duplicate keys, the later
                // line wins in toMap.
                if (separatorIndex <= 0) return@mapNotNull null
                val key = line.substring(0, separatorIndex).trim()
                val value = line.substring(separatorIndex + 1).trim()
                if (key.isBlank() || value.isBlank()) return@mapNotNull null
                key to value
            }
            .toMap()
        // Everything after the first blank line is the trace, or the whole text if there is no
        // blank line. It is cut to 32,000 characters.
        val stackTrace = raw
            .substringAfter("\n\n", missingDelimiterValue = raw)
            .take(MAX_STACK_REPORT_CHARS)
        // With printStackTrace output, the first non-blank line is the throwable's toString, kept
        // to at most 600 characters.
        val summary = stackTrace.lineSequence().firstOrNull { it.isNotBlank() }?.take(600)
        // Only times in crashTime's UTC format with a trailing Z are passed on. Any other value
        // becomes null.
        val crashedAtIso = metadata["time"]?.takeIf { it.endsWith("Z") }

        return PendingCrashReport(
            clientReportId,
            crashedAtIso,
            summary,
            stackTrace,
            metadata + mapOf("localFileLastModified" to file.lastModified().toString())
        )
    }

    fun markLatestCrashUploaded(context: Context, clientReportId: String) {
        val appContext = context.applicationContext
        val marker = latestUploadMarkerFile(appContext) ?: return
        // Overwrites any earlier marker. Only one uploaded id is remembered.
        marker.writeText(clientReportId)
    }

    @Throws(IOException::class)
    fun createLatestCrashShareIntent(context: Context): Intent? {
        val appContext = context.applicationContext
        val source = latestCrashFile(appContext) ?: return null
        val shareDir = AppCachePolicy.crashExportDir(appContext.cacheDir).apply { mkdirs() }
        val target = File(shareDir, buildExportFileName(source.lastModified()))
        // Export names come from the second-resolution modification time, so sharing the same
        // crash twice replaces the same copy.
        source.copyTo(target, overwrite = true)
        // getUriForFile throws IllegalArgumentException if the target is not under a path
        // configured for this provider authority.
        val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", target)
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "TripForFun crash report 0.0.12")
            // Without this flag, the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun writeLatestCrash(context: Context, thread: Thread, throwable: Throwable) {
        val dir = File(context.filesDir, CRASH_DIR).apply { mkdirs() }
        val output = File(dir, LATEST_CRASH_FILE)
        val stackTrace = StringWriter().also { writer ->
            throwable.printStackTrace(PrintWriter(writer))
        }.toString()
        // The empty appendLine after the headers produces the blank-line delimiter that
        // readPendingCrashReport splits on.
        val report = buildString {
            appendLine("time=${crashTime()}")
            appendLine("thread=${thread.name}")
            appendLine("versionName=0.0.12")
            appendLine("versionCode=12")
            appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("sdk=${Build.VERSION.SDK_INT}")
            appendLine()
            append(stackTrace)
        }
        // Replaces any earlier report. Only the latest crash is kept.
        output.writeText(report)
    }

    private fun crashTime(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    private fun latestCrashFile(context: Context): File? {
        val file = File(File(context.filesDir, CRASH_DIR), LATEST_CRASH_FILE)
        // A zero-length file is treated as absent.
        return file.takeIf { it.exists() && it.isFile && it.length() > 0L }
    }

    private fun latestUploadMarkerFile(context: Context): File? {
        // Creates the directory even when the caller is only reading the marker.
        val dir = File(context.filesDir, CRASH_DIR).apply { mkdirs() }
        return File(dir, LATEST_UPLOAD_MARKER_FILE)
    }

    private fun buildClientReportId(report: String, lastModifiedMillis: Long): String {
        // The id uses the first 24 hex characters of the SHA-256 of the UTF-8 text. For example, a
        // modification time of 5000 gives "android-crash-12-5000-" followed by those 24
        // characters.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(report.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
            .take(24)
        return "android-crash-12-$lastModifiedMillis-$digest"
    }

    private fun buildExportFileName(lastModifiedMillis: Long): String {
        val formatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        // SimpleDateFormat uses the device's default time zone here. A modification time of 0 or
        // less falls back to the current time.
        val stamp = formatter.format(Date(lastModifiedMillis.takeIf { it > 0L } ?: System.currentTimeMillis()))
        return "tripforfun_crash_0.0.12_$stamp.txt"
    }
}
