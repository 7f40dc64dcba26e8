package com.example.tripforfun

/** Stores the started trip's id and title and clears any message. */
internal fun TripRecordingUiState.trackingStartedState(
    tripId: String,
    title: String,
): TripRecordingUiState {
    // A successful start clears any earlier failure message, such as StartFailed.
    return copy(
        currentTripId = tripId,
        currentTripTitle = title,
        errorMessage = null,
    )
}
