/*
 * Builds a nonfatal diagnostic report from a category, screen, message and optional throwable, and
 * sends it to the server diagnostics data source on the IO dispatcher. submit suspends and returns
 * whether sending succeeded. report launches submit on an object-wide scope, so callers need not
 * suspend and never see the result. Each submission creates its own AuthRepository, and nothing is
 * sent when no data source can be made from it.
 */
package com.example.tripforfun

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppNonfatalDiagnosticsReporter {
    /**
     * Returns false when no data source exists; otherwise returns true only when
     * submitDiagnosticReport yields TripForFunApiResult.Success, so any other result counts as a
     * failure.
     */
    suspend fun submit(
        context: Context,
        category: String,
        screen: String,
        message: String,
        throwable: Throwable? = null,
        metadata: Map<String, String> = emptyMap(),
        severity: String = "error",
    ): Boolean = withContext(Dispatchers.IO) {
        val authRepository = AuthRepository()
        val dataSource = createTripForFunServerDiagnosticsDataSource(authRepository) ?: return@withContext false
        // A failed session load does not stop the report from being sent.
        runCatching { authRepository.awaitSessionLoaded() }

        val createdAtEpochMillis = diagnosticsNow()
        // A problem already carried by the throwable is used as is. Otherwise one is built from
        // the inputs, with blank screen and message falling back to defaults, and it is retryable
        // unless severity is "fatal" in any letter case.
        val problem = throwable?.tripForFunDiagnosticProblemOrNull() ?: tripForFunProblem(
            code = category,
            source = screen.ifBlank { "android_app" },
            title = message.ifBlank { "Android app nonfatal failure." }.take(160),
            detail = message.ifBlank { "The Android app reported a nonfatal failure." }.take(1_000),
            retryable = severity.lowercase() != "fatal",
            details = mapOf("category" to category),
        )
        val throwableMetadata = throwable
            ?.toTripForFunDiagnosticMetadata()
            ?.plus(
                mapOf(
                    "throwable" to throwable.javaClass.name,
                    "throwableMessage" to problem.safeSummary(),
                ),
            )
            .orEmpty()
        // Each text field is cut to a fixed length; for example, a 1,500-character message keeps
        // its first 1,000 sanitized characters. In the metadata sum, throwable entries override
        // problem entries, which override caller entries on duplicate keys.
        val request = ServerDiagnosticReportRequestDto(
            clientReportId = "android-nonfatal-12-${UUID.randomUUID()}",
            type = "nonfatal",
            severity = severity.toDiagnosticSeverity(),
            createdAt = createdAtEpochMillis,
            app = currentDiagnosticAppInfo(),
            device = currentDiagnosticDeviceInfo(),
            screen = screen.take(120),
            category = category.take(120),
            message = message.sanitizeDiagnosticText().take(1_000),
            stackTrace = throwable?.stackTraceToString()?.sanitizeDiagnosticText()?.take(32_000),
            breadcrumbs = listOf(
                ServerDiagnosticBreadcrumbDto(
                    at = createdAtEpochMillis,
                    name = category.take(120),
                    screen = screen.take(120),
                    metadata = mapOf("thread" to Thread.currentThread().name).sanitizeDiagnosticMetadata(),
                ),
            ),
            metadata = (metadata + problem.toDiagnosticMetadata() + throwableMetadata).sanitizeDiagnosticMetadata(),
        )
        dataSource.submitDiagnosticReport(
            request = request,
            clientRequestId = UUID.randomUUID().toString(),
        ) is TripForFunApiResult.Success
    }

    /**
     * Known severities are lowercased, so "Warning" becomes "warning"; anything else, such as
     * "critical", becomes "error".
     */
    private fun String.toDiagnosticSeverity(): String =
        when (lowercase()) {
            "fatal", "error", "warning", "info", "debug" -> lowercase()
            else -> "error"
        }

    fun report(
        context: Context,
        category: String,
        screen: String,
        message: String,
        throwable: Throwable? = null,
        metadata: Map<String, String> = emptyMap(),
        severity: String = "error",
    ) {
        // Only the application context is captured by the launched coroutine, not the caller's
        // context.
        val appContext = context.applicationContext
        scope.launch {
            submit(
                context = appContext,
                category = category,
                screen = screen,
                message = message,
                throwable = throwable,
                metadata = metadata,
                severity = severity,
            )
        }
    }

    /**
     * SupervisorJob keeps one failed report from cancelling the scope and the other pending
     * reports.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
