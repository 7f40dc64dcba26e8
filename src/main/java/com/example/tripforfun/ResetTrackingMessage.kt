/*
 * Returns a copy of the state with the message cleared.
 */
package com.example.tripforfun

internal fun TripRecordingUiState.resetTrackingMessage(): TripRecordingUiState {
    return copy(errorMessage = null)
}
