/*
 * Returns a copy of the map state with all three trip lists emptied.
 */
package com.example.tripforfun

private fun TripLiveMapUiState.clearTrips(): TripLiveMapUiState {
    return copy(
        upcomingTrips = emptyList(),
        activeTrips = emptyList(),
        completedTrips = emptyList(),
    )
}
