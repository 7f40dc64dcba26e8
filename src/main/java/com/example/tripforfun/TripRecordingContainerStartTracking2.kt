package com.example.tripforfun

private fun TripRecordingUiState.resetTrackingMessage(): TripRecordingUiState {
    // Only the message is cleared; the trip id and title are kept.
    return copy(message = null)
}
