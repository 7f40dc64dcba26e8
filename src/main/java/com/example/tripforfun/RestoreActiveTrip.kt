/*
 * Makes the given trip's id and title current, clearing any error message.
 */
package com.example.tripforfun

internal fun restoreActiveTrip(
    state: TripRecordingUiState,
    activeTrip: Trip,
): TripRecordingUiState =
    state.copy(
        currentTripId = activeTrip.tripId,
        currentTripTitle = activeTrip.title,
        errorMessage = null,
    )
