/*
 * Finds the newest process exit that the system recorded for this package which is later than the
 * last acknowledged upload and has one of five crash-like reasons, then submits it as a fatal
 * crash report. scheduleHistoricalExitUpload launches the suspend upload on a shared IO scope. The
 * upload reads the stored timestamp, filters the system records with isActionableDiagnosticExit,
 * and builds the category, reason name, report id and metadata through the other extensions. The
 * stored timestamp is the only persisted state, and it advances only after a successful
 * submission.
 */
package com.example.tripforfun

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads platform process-exit reasons after an app restart and submits actionable exits to
 * TripForFun diagnostics.
 *
 * Exits are read from [ActivityManager.getHistoricalProcessExitReasons].
 */
object AppProcessExitDiagnosticsReporter {
    private const val PREFS_NAME = "app_process_exit_diagnostics"
    private const val LAST_UPLOADED_EXIT_TIMESTAMP = "last_uploaded_exit_timestamp"

    // Upper bound on the exit records requested from the system.
    private const val MAX_EXIT_RECORDS = 8

    private const val SCREEN = "android_process"
    private const val BYTES_PER_MEBIBYTE = 1024L * 1024L
    /**
     * SupervisorJob keeps one failed upload from cancelling the scope, so later scheduled uploads
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun scheduleHistoricalExitUpload(context: Context) {
        // getHistoricalProcessExitReasons exists only from API 30 (R), so older devices skip the
        // upload entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val appContext = context.applicationContext
        scope.launch {
            uploadLatestHistoricalExit(appContext)
        }
    }

    /**
     * Returns true only after the newest actionable exit was accepted by the server. The last
     * uploaded timestamp is stored only on success, so failed uploads are retried on the next
     * app start.
     */
    suspend fun uploadLatestHistoricalExit(context: Context): Boolean = withContext(Dispatchers.IO) {
        // The check is repeated because this function is public and can be called without going
        // through the scheduler.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@withContext false
        val appContext = context.applicationContext
        val activityManager = appContext.getSystemService(ActivityManager::class.java) ?: return@withContext false
        val preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The default of 0 lets every returned exit pass the timestamp filter on the first run.
        val lastUploadedTimestamp = preferences.getLong(LAST_UPLOADED_EXIT_TIMESTAMP, 0L)
        // A pid of 0 requests exits for all processes of this package, capped at MAX_EXIT_RECORDS.
        val exitInfos = activityManager.getHistoricalProcessExitReasons(appContext.packageName, 0, MAX_EXIT_RECORDS)
        // Only the newest match is sent. For example, with 1000 stored and actionable exits at
        // 1500 and 1200, the report covers 1500. Once 1500 is stored, the exit at 1200 fails the
        // filter and is never reported.
        val exitInfo = exitInfos
            .asSequence()
            .filter { it.timestamp > lastUploadedTimestamp }
            .filter { it.isActionableDiagnosticExit() }
            .maxByOrNull { it.timestamp }
            ?: return@withContext false

        val authRepository = AuthRepository()
        // A null data source ends the attempt with false and stores nothing, so the same exit is
        // tried again on a later call.
        val reportRepository = createTripForFunServerDiagnosticsDataSource(authRepository)
            ?: return@withContext false

        // Session loading failures are ignored; the report is submitted either way.
        runCatching { authRepository.awaitSessionLoaded() }

        val category = exitInfo.diagnosticCategory()
        val reasonName = exitInfo.diagnosticReasonName()
        val eventSummary = "Android process exited: $reasonName"
        val problem = tripForFunProblem(
            code = category.uppercase(Locale.ROOT),
            source = SCREEN,
            title = eventSummary,
            detail = "Android reported a previous TripForFun process death.",
            false,
            details = mapOf("category" to category),
        )
        // The id is built only from fields of the exit, so every retry of the same exit produces
        // the same id.
        val clientReportId = exitInfo.clientReportId()
        // The report and breadcrumb times are the upload time, not the exit time; the exit time
        // travels as exitTimestamp in the metadata.
        val submittedAt = diagnosticsNow()
        val appInfo = currentDiagnosticAppInfo()
        val deviceInfo = currentDiagnosticDeviceInfo()
        val breadcrumbs = listOf(
            ServerDiagnosticBreadcrumbDto(
                at = diagnosticsNow(),
                name = category,
                screen = SCREEN,
                metadata = mapOf(
                    "reason" to reasonName,
                    "status" to exitInfo.status.toString(),
                ).sanitizeDiagnosticMetadata(),
            )
        )
        // On duplicate keys the problem's entries win, because the right-hand map of plus
        // overrides the left.
        val metadata = (exitInfo.diagnosticMetadata(activityManager) + problem.toDiagnosticMetadata()).sanitizeDiagnosticMetadata()
        val request = ServerDiagnosticReportRequestDto(
            clientReportId = clientReportId,
            type = "crash",
            severity = "fatal",
            createdAt = submittedAt,
            app = appInfo,
            device = deviceInfo,
            screen = SCREEN,
            category = category,
            message = eventSummary,
            null,
            breadcrumbs = breadcrumbs,
            metadata = metadata,
        )

        // The second argument is a fresh random UUID on each attempt, unlike clientReportId, which
        // stays stable across retries.
        when (reportRepository.submitDiagnosticReport(request, UUID.randomUUID().toString())) {
            is TripForFunApiResult.Success -> {
                // apply() updates the in-memory value at once and writes it to disk in the
                // background.
                preferences.edit().putLong(LAST_UPLOADED_EXIT_TIMESTAMP, exitInfo.timestamp).apply()
                true
            }

            is TripForFunApiResult.Failure -> false
        }
    }

    /**
     * Only these five reasons yield true; REASON_CRASH, user-initiated exits and every other
     * reason are skipped by the upload.
     */
    internal fun ApplicationExitInfo.isActionableDiagnosticExit(): Boolean =
        when (reason) {
            ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_ANR,
            ApplicationExitInfo.REASON_SIGNALED,
            ApplicationExitInfo.REASON_LOW_MEMORY,
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> true
            else -> false
        }

    /**
     * Unmatched reasons fall back to the "other" category, which the upload never reaches because
     * it filters to the five reasons above first.
     */
    internal fun ApplicationExitInfo.diagnosticCategory(): String =
        when (reason) {
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "android_process_exit_native_crash"
            ApplicationExitInfo.REASON_ANR -> "android_process_exit_anr"
            ApplicationExitInfo.REASON_SIGNALED -> "android_process_exit_signaled"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "android_process_exit_low_memory"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "android_process_exit_excessive_resource_usage"
            else -> "android_process_exit_other"
        }

    /**
     * Known constants map to their names; any other code becomes REASON_ followed by its number,
     * so 99 gives REASON_99.
     */
    internal fun ApplicationExitInfo.diagnosticReasonName(): String =
        when (reason) {
            ApplicationExitInfo.REASON_ANR -> "REASON_ANR"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "REASON_CRASH_NATIVE"
            ApplicationExitInfo.REASON_SIGNALED -> "REASON_SIGNALED"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "REASON_LOW_MEMORY"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "REASON_EXCESSIVE_RESOURCE_USAGE"
            ApplicationExitInfo.REASON_UNKNOWN -> "REASON_UNKNOWN"
            ApplicationExitInfo.REASON_EXIT_SELF -> "REASON_EXIT_SELF"
            ApplicationExitInfo.REASON_CRASH -> "REASON_CRASH"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "REASON_INITIALIZATION_FAILURE"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "REASON_PERMISSION_CHANGE"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "REASON_USER_REQUESTED"
            ApplicationExitInfo.REASON_USER_STOPPED -> "REASON_USER_STOPPED"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "REASON_DEPENDENCY_DIED"
            ApplicationExitInfo.REASON_OTHER -> "REASON_OTHER"
            ApplicationExitInfo.REASON_FREEZER -> "REASON_FREEZER"
            ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "REASON_PACKAGE_STATE_CHANGE"
            ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "REASON_PACKAGE_UPDATED"
            else -> "REASON_$reason"
        }

    /**
     * The id joins timestamp, pid, reason and status, so two exits that differ in any of these get
     * distinct ids.
     */
    internal fun ApplicationExitInfo.clientReportId(): String =
        "android-process-exit-12-$timestamp-$pid-$reason-$status"

    /**
     * Combines figures about the exited process with the device's memory state read now, at upload
     * time, so the memory values may differ from those when the process died.
     */
    internal fun ApplicationExitInfo.diagnosticMetadata(activityManager: ActivityManager): Map<String, String> {
        val memoryInfo = ActivityManager.MemoryInfo()
        // Fills the passed object in place, so memoryInfo must be read only after this call.
        activityManager.getMemoryInfo(memoryInfo)
        return buildMap {
            put("exitReason", diagnosticReasonName())
            put("exitReasonCode", reason.toString())
            put("exitStatus", status.toString())
            put("exitImportance", importance.toString())
            put("exitTimestamp", timestamp.toString())
            put("exitPid", pid.toString())
            put("exitProcessName", processName.orEmpty())
            put("exitPssKb", pss.toString())
            put("exitRssKb", rss.toString())
            put("lowMemoryKillReportSupported", ActivityManager.isLowMemoryKillReportSupported().toString())
            put("isLowRamDevice", activityManager.isLowRamDevice.toString())
            put("memoryClassMb", activityManager.memoryClass.toString())
            put("largeMemoryClassMb", activityManager.largeMemoryClass.toString())
            // Integer division truncates; for example, 3221225472 bytes of availMem gives 3072.
            put("currentAvailMemMb", (memoryInfo.availMem / BYTES_PER_MEBIBYTE).toString())
            put("currentThresholdMemMb", (memoryInfo.threshold / BYTES_PER_MEBIBYTE).toString())
            put("currentSystemLowMemory", memoryInfo.lowMemory.toString())
            // The key is omitted when the system gave no description or only whitespace.
            description?.takeIf { it.isNotBlank() }?.let { put("exitDescription", it) }
        }
    }
}
