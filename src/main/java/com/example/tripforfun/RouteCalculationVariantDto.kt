/*
 * Holds one serializable route variant: its geometry, distance, duration, legs, optional corridor
 * and ranking, extra travel time and a bypass flag.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when fields are missing; costing then becomes
 * "auto" and the nested objects become null.
 */
@Serializable
data class RouteCalculationVariantDto(
    val variantId: String = "",
    val label: String = "",
    val strategy: String = "",
    val costing: String = "auto",
    val geometry: RouteGeometryBundleDto? = null,
    val distanceMeters: Double = 0.0,
    val durationSeconds: Int = 0,
    val legs: List<RouteCalculationLegDto> = emptyList(),
    val source: String = "",
    val corridor: RouteCalculationCorridorDto? = null,
    val ranking: RouteCalculationRankingDto? = null,
    val extraTravelSeconds: Int = 0,
    val hasAdventureBypass: Boolean = false
)
