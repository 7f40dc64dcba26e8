package com.example.tripforfun

/** Clears the current trip and reports that the tracking service could not be started. */
private fun TripRecordingUiState.trackingStartServiceFailedState(): TripRecordingUiState {
    // Trip fields are cleared just as for StartFailed; only the message differs.
    return copy(
        currentTripId = null,
        title = null,
        message = TripRecordingMessage.StartServiceFailed,
    )
}
