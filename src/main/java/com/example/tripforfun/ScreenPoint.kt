package com.example.tripforfun

/**
 * A point on the car surface, in pixels from its top-left corner.
 */
data class ScreenPoint(
    val x: Float,
    val y: Float
)
