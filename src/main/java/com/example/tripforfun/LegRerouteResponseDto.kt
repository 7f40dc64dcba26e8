/*
 * Serializable reroute result for one drive leg, where leg is required and source and cacheHit
 * take their defaults when absent.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class LegRerouteResponseDto(
    val leg: PlanDraftDriveLegDto,
    val source: String = "",
    val cacheHit: Boolean = false
)
