/*
 * Starts POI preparation and clears any earlier error message.
 */
package com.example.tripforfun

internal fun markPoiPreparing(state: TripRecordingUiState): TripRecordingUiState =
    state.copy(
        isPreparingPoi = true,
        errorMessage = null,
    )
