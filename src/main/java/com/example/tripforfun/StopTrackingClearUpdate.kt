package com.example.tripforfun

/**
 * Clears the trip id, title and message; every other field stays as it was.
 */
internal val StopTrackingClearUpdate: suspend TripRecordingUiState.() -> TripRecordingUiState = {
    copy(
        currentTripId = null,
        currentTripTitle = null,
        errorMessage = null,
    )
}
