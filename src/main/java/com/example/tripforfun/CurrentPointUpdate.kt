package com.example.tripforfun

private fun TripLiveMapUiState.withCurrentPoint(point: GeoPoint): TripLiveMapUiState {
    // Any previous error message is cleared when a new location point arrives.
    return copy(currentPoint = point, errorMessage = null)
}
