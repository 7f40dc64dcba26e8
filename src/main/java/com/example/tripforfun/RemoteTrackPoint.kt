/*
 * Serializable track point whose lat, lon and timestamp keep their Kotlin property names.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class RemoteTrackPoint(
    val lat: Double,
    val lon: Double,
    val timestamp: Long
)
