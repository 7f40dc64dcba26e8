/*
 * Groups a trip's summary figures: distance in meters, duration in milliseconds, average speed in
 * km/h, and point and POI counts.
 */
package com.example.tripforfun

data class TripStatistics(
    val totalDistanceMeters: Double,
    val durationMillis: Long,
    val averageSpeedKmh: Double,
    val pointCount: Int,
    val poiCount: Int,
)
