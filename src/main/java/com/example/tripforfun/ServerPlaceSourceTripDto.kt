/*
 * Serializable trip reference; both fields default to null, so absent JSON keys still decode.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerPlaceSourceTripDto(
    val tripId: String? = null,
    val title: String? = null,
)
