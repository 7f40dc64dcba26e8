/*
 * Serializable request that continues an execution from a given current location, with reroute
 * settings.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ContinueFromCurrentLocationRequestDto(
    val executionId: String,
    val currentLocation: GeoPoint,
    val routing: LegRerouteRequestDto
)
