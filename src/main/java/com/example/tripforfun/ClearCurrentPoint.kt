/*
 * Returns a copy of the map state with no current location.
 */
package com.example.tripforfun

private fun TripLiveMapUiState.clearCurrentPoint(): TripLiveMapUiState {
    return copy(currentLocation = null)
}
