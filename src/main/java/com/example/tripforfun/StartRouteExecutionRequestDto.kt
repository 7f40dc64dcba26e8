/*
 * Serializable request to start executing a draft candidate from a given start location.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class StartRouteExecutionRequestDto(
    val sessionId: String,
    val candidate: PlanDraftCandidateDto,
    val currentStartLocation: GeoPoint,
    val navigationTarget: String = "",
)
