package com.example.tripforfun

/**
 * Consecutive route points that share one color string; a run of consecutive gradient segments
 * grows by adding points, so the list is mutable.
 */
data class ColorRun(
    val color: String,
    val points: MutableList<GeoPoint>,
)
