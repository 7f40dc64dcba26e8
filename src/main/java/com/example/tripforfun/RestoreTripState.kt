package com.example.tripforfun

/**
 * Makes [tripId] the active and last saved trip, taking the title from [restoredTrip] when it has one.
 */
internal fun restoreTripState(
    state: TripRecordingUiState,
    tripId: String,
    restoredTrip: Trip?,
): TripRecordingUiState {
    // With no restored trip, the current title stays; both ids become tripId.
    return state.copy(
        currentTripId = tripId,
        currentTripTitle = restoredTrip?.title ?: state.currentTripTitle,
        pendingPoiTripId = tripId,
    )
}
