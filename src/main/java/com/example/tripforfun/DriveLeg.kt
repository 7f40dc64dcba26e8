package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * A single drive leg from [from] to [to].
 * shapePoints is the polyline of the leg.
 * sourceSegmentIds identifies the segments the leg was built from.
 */
@Serializable
data class DriveLeg(
    val legId: String,
    val from: GeoPoint,
    val to: GeoPoint,
    val shapePoints: List<GeoPoint> = emptyList(),
    val sourceSegmentIds: List<String> = emptyList(),
    val estimatedDistanceMeters: Double? = null,
    val estimatedDurationMinutes: Int? = null
)
