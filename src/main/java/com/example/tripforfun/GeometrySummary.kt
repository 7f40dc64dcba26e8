/*
 * Serializable geometry summary where every field has a default, and pointCount falls back to
 * samplePoints' size unless it is given separately.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class GeometrySummary(
    val start: GeoPoint? = null,
    val end: GeoPoint? = null,
    val center: GeoPoint? = null,
    val samplePoints: List<GeoPoint> = emptyList(),
    val pointCount: Int = samplePoints.size,
    val distanceMeters: Double? = null
)
