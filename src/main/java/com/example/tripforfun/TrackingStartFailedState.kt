package com.example.tripforfun

/** Clears the current trip and reports that tracking could not be started. */
internal fun TripRecordingUiState.trackingStartFailedState(): TripRecordingUiState {
    // Both trip fields are cleared so no half-started trip stays in state.
    return copy(
        currentTripId = null,
        currentTripTitle = null,
        errorMessage = TripRecordingMessage.StartFailed,
    )
}
