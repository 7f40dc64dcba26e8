/*
 * Holds one candidate route for preview: point path, distance in meters, duration in whole
 * seconds, and optional corridor and ranking.
 */
package com.example.tripforfun

data class TripArchitectRoutePreviewVariant(
    val variantId: String,
    val label: String,
    val strategy: String,
    val points: List<GeoPoint>,
    val distanceMeters: Double,
    val durationSeconds: Int,
    val source: String,
    val corridor: RouteCalculationCorridorDto? = null,
    val ranking: RouteCalculationRankingDto? = null,
)
