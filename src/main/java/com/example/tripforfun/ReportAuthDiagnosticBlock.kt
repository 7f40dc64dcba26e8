/*
 * Builds a nonfatal auth error report from a caught error and submits it through the diagnostics
 * data source. Any exception thrown while building or sending it is returned inside the Result.
 */
package com.example.tripforfun

import java.util.UUID

internal suspend fun ServerDiagnosticsRemoteDataSource.reportAuthDiagnosticBlock(
    errorClass: String,
    errorMessage: String,
    category: String,
    error: Throwable?,
    metadata: Map<String, String>,
    problem: TripForFunDiagnosticProblem
): Result<TripForFunApiResult<ServerDiagnosticReportResponseDto>> {
    return runCatching {
        val timestamp = diagnosticsNow()
        // Joins the non-blank class and message with ": " and falls back to the category when both
        // are blank. The text is then sanitized and capped at 1,000 characters, so a blank class
        // with message "timeout" gives "timeout".
        val summary = listOf(errorClass, errorMessage)
            .filter { it.isNotBlank() }
            .joinToString(": ")
            .ifBlank { category }
            .let(String::sanitizeDiagnosticText)
            .take(1_000)
        val reportId = "android-auth-12-${UUID.randomUUID()}"
        val appInfo = currentDiagnosticAppInfo()
        val deviceInfo = currentDiagnosticDeviceInfo()
        // Null when no throwable was passed; otherwise it is sanitized and capped at 32,000
        // characters.
        val stackTrace = error?.stackTraceToString()
            ?.let(String::sanitizeDiagnosticText)
            ?.take(32_000)
        // On duplicate keys the later map wins, so error metadata overrides problem metadata,
        // which overrides caller metadata.
        val breadcrumbMetadata = metadata
            .plus(problem.toDiagnosticMetadata())
            .plus(error?.toTripForFunDiagnosticMetadata().orEmpty())
            .plus(mapOf("surface" to "auth"))
            .sanitizeDiagnosticMetadata()

        // The report metadata repeats the breadcrumb merge but ends with the throwable entries
        // instead of surface. The second random UUID is passed separately from the report id.
        submitDiagnosticReport(
            ServerDiagnosticReportRequestDto(
                reportId,
                "nonfatal",
                "error",
                timestamp,
                appInfo,
                deviceInfo,
                "auth",
                category,
                summary,
                stackTrace,
                listOf(
                    ServerDiagnosticBreadcrumbDto(
                        timestamp,
                        category,
                        "auth",
                        breadcrumbMetadata
                    )
                ),
                metadata
                    .plus(problem.toDiagnosticMetadata())
                    .plus(error?.toTripForFunDiagnosticMetadata().orEmpty())
                    .plus(
                        mapOf(
                            "throwable" to errorClass,
                            "throwableMessage" to errorMessage
                        )
                    )
                    .sanitizeDiagnosticMetadata()
            ),
            UUID.randomUUID().toString()
        )
    }
}
