/*
 * A serializable feedback payload that pairs a required id, message and app details with optional
 * fields defaulting to null or empty.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Only clientReportId, message and app must be given, and device falls back to a no-argument
 * ServerDiagnosticDeviceDto.
 */
@Serializable
data class ServerFeedbackRequestDto(
    val clientReportId: String,
    val message: String,
    val category: String? = null,
    val createdAt: String? = null,
    val app: ServerDiagnosticAppDto,
    val device: ServerDiagnosticDeviceDto = ServerDiagnosticDeviceDto(),
    val screen: String? = null,
    val breadcrumbs: List<ServerDiagnosticBreadcrumbDto> = emptyList(),
    val metadata: Map<String, String> = emptyMap()
)
