package com.example.tripforfun

/**
 * Clears the trip name, description and message; every other field stays as it was.
 */
internal val StopTrackingClearUpdate: suspend TripRecordingUiState.() -> TripRecordingUiState = {
    copy(
        tripName = null,
        tripDescription = null,
        message = null,
    )
}
