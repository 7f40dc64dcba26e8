/*
 * Sends one nonfatal diagnostic report for a feed trip detail failure by waiting for the session,
 * merging and sanitizing metadata, then submitting app, device and stack data with a single
 * breadcrumb.
 */
package com.example.tripforfun

import java.util.UUID

internal suspend fun reportFeedTripDetailFailureLambda(
    metadata: Map<String, String>,
    throwable: Throwable?,
    surface: FeedTripDetailDiagnosticsSurface,
    errorClass: String,
    errorMessage: String,
    dataSource: ServerDiagnosticsRemoteDataSource,
    now: Long,
    container: FeedTripDetailContainer
) {
    // Any exception while building or submitting the report is caught and dropped, so the caller
    // is not interrupted.
    runCatching {
        // A failure while waiting for the session does not stop the report.
        runCatching { container.authRepository.awaitSessionLoaded() }
        val capturedAt = diagnosticsNow()
        val throwableMetadata = throwable?.toTripForFunDiagnosticMetadata().orEmpty()
        // Later maps win on duplicate keys, so the endpoint, error and surface entries override
        // same-named keys from the caller or the throwable.
        val sanitizedMetadata = (
            metadata + throwableMetadata + mapOf(
                "endpoint" to surface.endpoint,
                "errorClass" to errorClass,
                "errorMessage" to errorMessage,
                "surface" to surface.screen
            )
        ).sanitizeDiagnosticMetadata()
        dataSource.submitDiagnosticReport(
            ServerDiagnosticReportRequestDto(
                "android-feed-detail-${surface.category}-12-$now-${UUID.randomUUID()}",
                "nonfatal",
                "error",
                capturedAt,
                currentDiagnosticAppInfo(),
                currentDiagnosticDeviceInfo(),
                surface.screen,
                surface.category,
                errorMessage.ifBlank { surface.defaultMessage },
                throwable?.stackTraceToString()?.take(32_000),
                listOf(
                    ServerDiagnosticBreadcrumbDto(
                        capturedAt,
                        surface.breadcrumb,
                        surface.screen,
                        sanitizedMetadata
                    )
                ),
                sanitizedMetadata
            ),
            container.requestIdProvider()
        )
    }
}
