/*
 * Serializable request reporting one stage's status within an execution, plus any skipped stop
 * zones.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class UpdateStageProgressRequestDto(
    val executionId: String,
    val stageIndex: Int,
    val status: String,
    val skippedStopZoneIds: List<String> = emptyList(),
)
