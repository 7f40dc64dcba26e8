/*
 * Sends one nonfatal error diagnostic report for a feed failure. It first waits for the auth
 * session to load. It then merges the caller metadata, the throwable's metadata and the surface
 * and error fields, sanitizes the result, and submits a report with one breadcrumb. Each stage
 * runs inside runCatching, so any failure is swallowed and never reaches the caller.
 */
package com.example.tripforfun

import java.util.UUID

internal suspend fun reportFeedFailure(
    container: SharedFeedContainer,
    metadata: Map<String, String>,
    throwable: Throwable?,
    surface: FeedDiagnosticsSurface,
    errorClass: String,
    errorMessage: String,
    dataSource: ServerDiagnosticsRemoteDataSource,
    now: Long,
) {
    // A failed session wait is ignored, and reporting still goes ahead.
    runCatching {
        container.authRepository.awaitSessionLoaded()
    }
    runCatching {
        val timestamp = diagnosticsNow()
        // Later maps win on key clashes, so the four fixed keys override caller or throwable
        // entries.
        val stableMetadata = metadata + throwable?.toTripForFunDiagnosticMetadata().orEmpty() + mapOf(
            "endpoint" to surface.endpoint,
            "errorClass" to errorClass,
            "errorMessage" to errorMessage,
            "surface" to surface.screen,
        )
        val sanitizedMetadata = stableMetadata.sanitizeDiagnosticMetadata()
        // With category "feed" and now 1000, the id becomes "android-feed-feed-12-1000-" followed
        // by a random UUID.
        val eventId = "android-feed-${surface.category}-12-$now-${UUID.randomUUID()}"
        val report = ServerDiagnosticReportRequestDto(
            clientReportId = eventId,
            type = "nonfatal",
            severity = "error",
            createdAt = timestamp,
            app = currentDiagnosticAppInfo(),
            device = currentDiagnosticDeviceInfo(),
            screen = surface.screen,
            category = surface.category,
            message = errorMessage.ifBlank { surface.defaultMessage },
            stackTrace = throwable?.stackTraceToString()?.take(32000),
            breadcrumbs = listOf(
                ServerDiagnosticBreadcrumbDto(
                    at = timestamp,
                    name = surface.breadcrumb,
                    screen = surface.screen,
                    metadata = sanitizedMetadata,
                ),
            ),
            metadata = sanitizedMetadata,
        )
        dataSource.submitDiagnosticReport(report, container.requestIdProvider())
    }
}
