package com.example.tripforfun

/**
 * Sets only the last saved entity id in [TripRecordingUiState] to [tripId], leaving all other
 * fields unchanged.
 */
internal fun setTripId(
    state: TripRecordingUiState,
    tripId: String,
): TripRecordingUiState = state.copy(lastSavedEntityId = tripId)
