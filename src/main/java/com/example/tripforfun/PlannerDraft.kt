/*
 * Serializable bundle of one planner request plus its planning lists.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class PlannerDraft(
    val request: PlannerRequest,
    val driveLegs: List<DriveLeg> = emptyList(),
    val stopZones: List<StopZone> = emptyList(),
    val walkChains: List<WalkChain> = emptyList(),
    val bookingPlaceholders: List<ExternalBookingAction> = emptyList(),
    val planningNeeds: List<PlanningNeed> = emptyList(),
)
