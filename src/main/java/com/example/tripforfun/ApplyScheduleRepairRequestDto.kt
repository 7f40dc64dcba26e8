/*
 * kotlinx.serialization payload naming an execution, stop zone and target stage index.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ApplyScheduleRepairRequestDto(
    val executionId: String,
    val stopZoneId: String,
    val toStageIndex: Int
)
