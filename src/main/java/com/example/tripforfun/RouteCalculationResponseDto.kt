/*
 * Carries a calculated route result: geometry, totals, legs, ranked variants and baseline
 * duration.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode as null, zero or empty.
 */
@Serializable
data class RouteCalculationResponseDto(
    val geometry: RouteGeometryBundleDto? = null,
    val distanceMeters: Double = 0.0,
    val durationSeconds: Int = 0,
    val legs: List<RouteCalculationLegDto> = emptyList(),
    val source: String = "",
    val variants: List<RouteCalculationVariantDto> = emptyList(),
    val rankingRunId: String? = null,
    val baselineDurationSeconds: Int = 0,
)
