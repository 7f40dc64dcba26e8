package com.example.tripforfun

/**
 * A Web Mercator world-pixel position (256 px tiles) at one zoom level, or a delta between two.
 */
data class WorldPoint(
    val x: Double,
    val y: Double
)
