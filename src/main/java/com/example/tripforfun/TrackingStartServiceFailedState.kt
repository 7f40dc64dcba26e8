package com.example.tripforfun

/** Clears the current trip and reports that the tracking service could not be started. */
internal fun TripRecordingUiState.trackingStartServiceFailedState(): TripRecordingUiState {
    // Trip fields are cleared just as for StartFailed; only the message differs.
    return copy(
        currentTripId = null,
        currentTripTitle = null,
        errorMessage = TripRecordingMessage.StartServiceFailed,
    )
}
