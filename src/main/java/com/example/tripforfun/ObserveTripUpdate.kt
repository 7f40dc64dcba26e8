/*
 * Records the current trip id and location permission flag, and clears any earlier error message.
 */
package com.example.tripforfun

private fun TripLiveMapUiState.withTripAndPermission(
    currentTripId: String,
    hasLocationPermission: Boolean,
): TripLiveMapUiState {
    return copy(
        currentTripId = currentTripId,
        hasLocationPermission = hasLocationPermission,
        errorMessage = null,
    )
}
