package com.example.tripforfun

/**
 * Sets only the message; all other fields stay unchanged.
 */
internal val StopFailedUpdate: suspend TripRecordingUiState.() -> TripRecordingUiState = {
    copy(
        errorMessage = TripRecordingMessage.StopFailed,
    )
}
