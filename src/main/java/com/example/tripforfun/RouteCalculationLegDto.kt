/*
 * Serializable leg record; omitted keys decode to null geometry and zero distance and duration.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class RouteCalculationLegDto(
    val geometry: RouteGeometryBundleDto? = null,
    val distanceMeters: Double = 0.0,
    val durationSeconds: Int = 0,
)
