/*
 * Holds one plan-draft request as a kotlinx-serializable value: identifiers, the planner request,
 * its input items, two anchor flags and client capabilities.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Because capabilities has a default, payloads that omit it still decode.
 */
@Serializable
data class PlanDraftRequestDto(
    val clientRequestId: String,
    val sessionId: String?,
    val requestFingerprint: String,
    val request: PlannerRequest,
    val inputItems: List<PlanDraftInputItemDto>,
    val unresolvedStartAnchor: Boolean,
    val unresolvedWalkBaseAnchor: Boolean,
    val capabilities: PlanDraftClientCapabilitiesDto = PlanDraftClientCapabilitiesDto()
)
