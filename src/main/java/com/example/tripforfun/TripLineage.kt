/*
 * Links a trip to the parent trip and to the trips, segments and zones it derives from.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Defaults describe an original trip without sources or AI.
 */
@Serializable
data class TripLineage(
    val tripId: String,
    val lineageType: LineageType = LineageType.ORIGINAL,
    val parentTripId: String? = null,
    val sourceTripIds: List<String> = emptyList(),
    val sourceSegmentIds: List<String> = emptyList(),
    val sourceZoneIds: List<String> = emptyList(),
    val aiUsed: Boolean = false
)
