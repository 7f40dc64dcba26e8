/*
 * Serializable suggestion to move a stop zone between two stage indices, with a stated reason.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleRepairSuggestionDto(
    val stopZoneId: String,
    val fromStageIndex: Int,
    val toStageIndex: Int,
    val reason: String,
)
