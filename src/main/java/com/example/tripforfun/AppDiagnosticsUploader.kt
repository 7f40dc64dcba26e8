/*
 * Uploads a crash report saved on the device to the diagnostics server, then marks it uploaded
 * once the server accepts it. schedulePendingCrashUpload runs uploadPendingCrash in the
 * background. uploadPendingCrash reads the pending crash, builds a data source, waits for the auth
 * session and builds the payload with the app, device and time helpers. All metadata goes through
 * sanitizeDiagnosticMetadata, and free text goes through sanitizeDiagnosticText.
 */
package com.example.tripforfun

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppDiagnosticsUploader {
    /**
     * SupervisorJob keeps one failed upload from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun schedulePendingCrashUpload(context: Context) {
        val appContext = context.applicationContext
        scope.launch {
            uploadPendingCrash(appContext)
        }
    }

    /**
     * Returns false when there is no pending crash, no data source or a Failure result, and true
     * only after a Success and marking.
     */
    suspend fun uploadPendingCrash(context: Context): Boolean = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val pendingCrash = AppCrashReporter.readPendingCrashReport(appContext) ?: return@withContext false
        val authRepository = AuthRepository()
        val dataSource = createTripForFunServerDiagnosticsDataSource(authRepository)
            ?: return@withContext false
        // A failure to load the session is swallowed, and the upload goes ahead anyway.
        runCatching { authRepository.awaitSessionLoaded() }
        // A missing or blank screen becomes "android_app" only for the problem source; the
        // payload's screen field keeps the raw value, which may be null.
        val screen = pendingCrash.metadata["screen"].orEmpty().ifBlank { "android_app" }
        val problem = tripForFunProblem(
            code = "ANDROID_APP_CRASH",
            source = screen,
            title = "Android app crashed.",
            detail = "The Android app captured an uncaught exception.",
            details = mapOf("category" to "uncaught_exception")
        )
        val payload = ServerDiagnosticReportRequestDto(
            clientReportId = pendingCrash.clientReportId,
            type = "crash",
            severity = "fatal",
            createdAt = pendingCrash.createdAt ?: diagnosticsNow(),
            app = currentDiagnosticAppInfo(),
            device = currentDiagnosticDeviceInfo(),
            screen = pendingCrash.metadata["screen"],
            category = "uncaught_exception",
            message = pendingCrash.message?.sanitizeDiagnosticText(),
            stackTrace = pendingCrash.stackTrace.sanitizeDiagnosticText(),
            breadcrumbs = listOf(
                ServerDiagnosticBreadcrumbDto(
                    at = pendingCrash.createdAt,
                    name = "uncaught_exception",
                    screen = pendingCrash.metadata["screen"],
                    metadata = mapOf("thread" to pendingCrash.metadata["thread"].orEmpty())
                        .filterValues { it.isNotBlank() }
                )
            ),
            metadata = (pendingCrash.metadata + problem.toDiagnosticMetadata()).sanitizeDiagnosticMetadata()
        )
        val uploaded = dataSource.submitDiagnosticReport(payload, UUID.randomUUID().toString())
        when (uploaded) {
            is TripForFunApiResult.Success -> {
                // Only a Success marks the report, so after a Failure it is left unmarked.
                AppCrashReporter.markLatestCrashUploaded(appContext, pendingCrash.clientReportId)
                true
            }
            is TripForFunApiResult.Failure -> false
        }
    }
}

fun currentDiagnosticAppInfo(): ServerDiagnosticAppDto =
    ServerDiagnosticAppDto(
        versionName = "0.0.12",
        versionCode = 12,
        buildType = if (BuildConfig.DEBUG) "debug" else "release",
        platform = "android"
    )

fun currentDiagnosticDeviceInfo(): ServerDiagnosticDeviceDto =
    ServerDiagnosticDeviceDto(
        manufacturer = Build.MANUFACTURER,
        model = Build.MODEL,
        osVersion = Build.VERSION.SDK_INT.toString()
    )

fun diagnosticsNow(): String =
    java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        // The literal 'Z' is true only because the zone is forced to UTC.
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(java.util.Date())

/**
 * Blank keys are dropped before the 60-entry cap, and keys are cut to 120 characters. Two keys
 * that share their first 120 characters collapse into one, and the later one wins.
 */
fun Map<String, String>.sanitizeDiagnosticMetadata(): Map<String, String> =
    entries
        .asSequence()
        .filter { it.key.isNotBlank() }
        .take(60)
        .associate { (key, value) ->
            val safeKey = key.take(120)
            val safeValue = if (safeKey.isSensitiveDiagnosticKey()) "<redacted>" else value.sanitizeDiagnosticText().take(600)
            safeKey to safeValue
        }

/**
 * Order matters: the two Authorization patterns run before the generic Bearer one so their shape
 * is kept. For example, "Authorization: Bearer abc.def" becomes "Authorization: Bearer
 * <redacted>".
 */
fun String.sanitizeDiagnosticText(): String =
    replace(Regex("Authorization=\\[Bearer [^\\]]+\\]", RegexOption.IGNORE_CASE), "Authorization=[Bearer <redacted>]")
        .replace(Regex("Authorization:\\s*Bearer\\s+[A-Za-z0-9._~+/=-]+", RegexOption.IGNORE_CASE), "Authorization: Bearer <redacted>")
        .replace(Regex("Bearer\\s+[A-Za-z0-9._~+/=-]+", RegexOption.IGNORE_CASE), "Bearer <redacted>")
        .replace(Regex("apikey=\\[[^\\]]+\\]", RegexOption.IGNORE_CASE), "apikey=[<redacted>]")
        .replace(
            Regex("\"(access_token|refresh_token|token|apikey|api_key)\"\\s*:\\s*\"[^\"]+\"", RegexOption.IGNORE_CASE),
            { match -> "\"${match.groupValues[1]}\":\"<redacted>\"" }
        )
        .replace(Regex("(?i)\\b(access_token|refresh_token|token|apikey|api_key|password|otp|code)=([^\\s,&;\\]]+)"), { "${it.groupValues[1]}=<redacted>" })
        .replace(Regex("eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"), "jwt_<redacted>")
        .replace(Regex("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", RegexOption.IGNORE_CASE), "<email>")

private fun String.isSensitiveDiagnosticKey(): Boolean {
    // Normalizing makes "Api-Key" into "api_key" and "Access Token" into "access_token", which
    // contains "token".
    val normalized = lowercase().replace("-", "_").replace(" ", "_")
    return normalized.contains("token") ||
        normalized.contains("authorization") ||
        normalized.contains("apikey") ||
        normalized.contains("api_key") ||
        normalized.contains("password") ||
        normalized.contains("secret")
}
