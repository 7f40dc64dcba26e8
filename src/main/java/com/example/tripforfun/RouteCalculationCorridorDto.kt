/*
 * Serializable corridor record whose properties all have defaults, so decoding still succeeds when
 * input omits any of its keys.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class RouteCalculationCorridorDto(
    val id: String = "",
    val label: String = "",
    val category: String = "",
    val source: String = "",
    val side: String = "",
    val detourRatio: Double = 0.0,
    val distanceFromBaselineMeters: Double = 0.0,
)
