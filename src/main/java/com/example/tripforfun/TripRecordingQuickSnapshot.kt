/*
 * Holds a recording summary; tracking follows from having an active trip id.
 */
package com.example.tripforfun

data class TripRecordingQuickSnapshot(
    val activeTripId: String?,
    val activeTripTitle: String?,
    val poiCount: Int,
) {
    val isTracking: Boolean
        get() = activeTripId != null
}
