package com.example.tripforfun

/**
 * Consecutive route points that share one color string.
 */
data class ColorRun(
    val color: String,
    val points: List<GeoPoint>
)
