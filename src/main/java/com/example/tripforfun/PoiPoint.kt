/*
 * Describes one serializable point of interest with coordinates, a type, a note and optional
 * extras.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class PoiPoint(
    val lat: Double,
    val lon: Double,
    val type: String,
    val note: String,
    val timestamp: Long = 0L,
    val orderIndex: Int = 0,
    val triggerRadiusMeters: Double = 50.0,
    val photoUri: String? = null,
    val remoteId: String? = null,
    val title: String? = null,
    val altitudeMeters: Double? = null
)
