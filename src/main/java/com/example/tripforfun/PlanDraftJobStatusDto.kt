/*
 * Holds one async plan-draft job's status snapshot: state, phase, timestamps, optional result or
 * error, warnings and a suggested polling delay.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * When decoding, any absent field with a default takes it, so a bare status reads as partial,
 * without result or error, polling after 1000 ms.
 */
@Serializable
data class PlanDraftJobStatusDto(
    val jobId: String,
    val requestFingerprint: String,
    val status: PlanDraftJobStateDto,
    val phase: String,
    val submittedAt: String,
    val updatedAt: String,
    val expiresAt: String,
    val partial: Boolean = true,
    val result: PlanDraftResponseDto? = null,
    val error: PlanDraftJobErrorDto? = null,
    val warnings: List<String> = emptyList(),
    val pollAfterMillis: Int = 1_000
)
