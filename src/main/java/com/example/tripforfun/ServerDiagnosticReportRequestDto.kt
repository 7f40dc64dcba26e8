/*
 * Holds one diagnostic report as a serializable request body; only clientReportId and app must be
 * given, and the rest default to a fatal crash with empty breadcrumbs and metadata.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields take these defaults, but a payload missing clientReportId or app
 * fails because those two have none.
 */
@Serializable
data class ServerDiagnosticReportRequestDto(
    val clientReportId: String,
    val type: String = "crash",
    val severity: String = "fatal",
    val createdAt: String? = null,
    val app: ServerDiagnosticAppDto,
    val device: ServerDiagnosticDeviceDto = ServerDiagnosticDeviceDto(),
    val screen: String? = null,
    val category: String? = null,
    val message: String? = null,
    val stackTrace: String? = null,
    val breadcrumbs: List<ServerDiagnosticBreadcrumbDto> = emptyList(),
    val metadata: Map<String, String> = emptyMap(),
)
