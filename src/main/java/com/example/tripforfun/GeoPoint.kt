/*
 * Serializable coordinate pair whose timestamp defaults to zero when it is omitted.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class GeoPoint(
    val lat: Double,
    val lon: Double,
    val timestamp: Long = 0L
)
