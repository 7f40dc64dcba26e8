package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Drive leg of a plan draft between two points.
 */
@Serializable
data class PlanDraftDriveLegDto(
    val legId: String,
    val from: GeoPoint,
    val to: GeoPoint,
    /** Route geometry of the leg; may be absent. */
    val geometry: RouteGeometryBundleDto? = null,
    val sourceSegmentIds: List<String>? = null,
    val estimatedDistanceMeters: Double? = null,
    val estimatedDurationMinutes: Int? = null,
)
