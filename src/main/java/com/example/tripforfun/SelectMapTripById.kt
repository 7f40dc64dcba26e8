package com.example.tripforfun

/**
 * A null id, or one missing from container.allTrips, leaves no trip selected.
 */
internal fun selectMapTripById(state: SharedFeedUiState, intent: SharedFeedIntent.SelectMapTrip, container: SharedFeedContainer): SharedFeedUiState = state.copy(selectedMapTrip = intent.tripId?.let { id -> container.allTrips.firstOrNull { it.id == id } })
