package com.example.tripforfun

/**
 * Stores the given pending POI location, leaving all other fields unchanged.
 */
internal fun setPendingPoiLocation(
    state: TripRecordingUiState,
    location: PendingPoiLocation?,
): TripRecordingUiState =
    state.copy(
        pendingPoiLocation = location,
    )
