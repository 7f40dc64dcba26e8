/*
 * Has the same fields as TripArchitectRoutePreviewVariant; corridor and ranking default to null,
 * so callers may omit them.
 */
package com.example.tripforfun

data class TripArchitectRouteVariantUi(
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
