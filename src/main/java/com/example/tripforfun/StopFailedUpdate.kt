package com.example.tripforfun

/**
 * Sets only the message; isStopping and all other fields stay unchanged.
 */
internal val StopFailedUpdate: suspend TripRecordingUiState.() -> TripRecordingUiState = {
    copy(
        message = TripRecordingMessage.StopFailed,
    )
}
