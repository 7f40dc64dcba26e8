package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * The server's route-execution state, returned by start-execution, update-stage-progress,
 * apply-schedule-repair and continue-from-current-location, and kept as JSON on the device.
 */
@Serializable
data class RouteExecutionSessionDto(
    val executionId: String,
    val sessionId: String,
    val candidateId: String,
    val candidate: PlanDraftCandidateDto,
    val activeStageIndex: Int = 0,
    val updatedAt: Long = 0L,
)
