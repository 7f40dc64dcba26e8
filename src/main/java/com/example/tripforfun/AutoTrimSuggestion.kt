/*
 * Holds one auto-trim suggestion: trim start index, distance, average speed and reason.
 */
package com.example.tripforfun

data class AutoTrimSuggestion(
    val trimFromIndex: Int,
    val distanceMeters: Double,
    val avgSpeedKmh: Double,
    val reason: AutoTrimReason
)
