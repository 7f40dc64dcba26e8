package com.example.tripforfun

/**
 * Sets only the pending POI trip id in [TripRecordingUiState] to [tripId], leaving all other
 * fields unchanged.
 */
internal fun setTripId(
    state: TripRecordingUiState,
    tripId: String?,
): TripRecordingUiState = state.copy(pendingPoiTripId = tripId)
