/*
 * Serializable plan draft result holding candidates and their origin; only requestFingerprint,
 * candidates and source must be present when decoding.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class PlanDraftResponseDto(
    val serverRunId: String? = null,
    val requestFingerprint: String,
    val candidates: List<PlanDraftCandidateDto>,
    val source: PlanDraftResultSource,
    val partial: Boolean = false,
    val warnings: List<String> = emptyList(),
)
