/*
 * Holds a latitude and longitude pair as two doubles, with no range checks.
 */
package com.example.tripforfun

data class FeedUserLocation(
    val lat: Double,
    val lon: Double
)
