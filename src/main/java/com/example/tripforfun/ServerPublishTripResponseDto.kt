/*
 * Serializable server reply to publishing a trip, carrying its version and a feed-invalidation
 * flag.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerPublishTripResponseDto(
    val tripId: String,
    val routeHash: String,
    val version: Long,
    val feedInvalidated: Boolean
)
