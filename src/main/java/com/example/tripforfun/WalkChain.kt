/*
 * Serializable walking route in one zone: ordered points of interest, optional route geometry,
 * distance and duration estimates, and surface hints.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Fields that have defaults may be missing from decoded input; a strollerFriendly of null means no
 * value was set.
 */
@Serializable
data class WalkChain(
    val chainId: String,
    val zoneId: String,
    val orderedPois: List<PoiPoint>,
    val routePoints: List<GeoPoint> = emptyList(),
    val estimatedDistanceMeters: Int,
    val estimatedDurationMinutes: Int,
    val surfaceHints: List<String> = emptyList(),
    val strollerFriendly: Boolean? = null,
    val isDirty: Boolean = false
)
