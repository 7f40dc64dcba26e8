/*
 * Latitude and longitude pair; altitude in meters is optional and defaults to null.
 */
package com.example.tripforfun

data class PendingPoiLocation(
    val lat: Double,
    val lon: Double,
    val altitudeMeters: Double? = null,
)
