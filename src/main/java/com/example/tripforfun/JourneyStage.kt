/*
 * Serializable record of one journey stage, tying start and end points to leg and stop-zone IDs,
 * with optional distance and duration estimates.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * GeoPoint must also be serializable for this generated serializer to compile.
 */
@Serializable
data class JourneyStage(
    val stageId: String,
    val dayIndex: Int,
    val title: String,
    val legIds: List<String> = emptyList(),
    val stopZoneIds: List<String> = emptyList(),
    val start: GeoPoint,
    val end: GeoPoint,
    val estimatedDistanceMeters: Double? = null,
    val estimatedDurationMinutes: Int? = null,
    val overnightBoundary: Boolean = false,
    val flexibleBoundary: Boolean = false,
)
