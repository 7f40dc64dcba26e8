package com.example.tripforfun

/** Reads the id of the trip being recorded. */
internal fun TripRecordingUiState.captureCurrentTripId(): String? {
    // Null when no trip id is held, for example after a failed start.
    return currentTripId
}
