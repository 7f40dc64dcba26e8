/*
 * Serializable request body for finding points of interest along a route corridor; every field has
 * a default, so any field may be omitted.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class RouteCorridorPOIDiscoveryRequestDto(
    val routeGeometry: RouteGeometryBundleDto? = null,
    val points: List<GeoPoint> = emptyList(),
    val corridorWidthMeters: Int = 1_000,
    val categories: List<String> = listOf("all"),
    val limit: Int = 200,
    val locale: String = "lt",
)
