/*
 * Serializable request parameters for walk-chain discovery; every field except zoneId and base has
 * a default and may be omitted.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class WalkChainDiscoveryRequestDto(
    val zoneId: String,
    val base: GeoPoint,
    val radiusMeters: Int = 1500,
    val maxWalkMinutes: Int = 45,
    val preferLoop: Boolean = true,
    val strollerFriendly: Boolean = false
)
