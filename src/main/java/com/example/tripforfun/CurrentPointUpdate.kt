/*
 * Stores a new current location and clears any earlier error message.
 */
package com.example.tripforfun

internal fun TripLiveMapUiState.withCurrentPoint(point: GeoPoint): TripLiveMapUiState {
    return copy(currentLocation = point, errorMessage = null)
}
