/*
 * Serializable server reply to a submission; duplicate becomes false when omitted, while reportId
 * and receivedAt must be present.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerDiagnosticReportResponseDto(
    val reportId: String,
    val duplicate: Boolean = false,
    val receivedAt: String,
)
