/*
 * Ends POI preparation alone, leaving the dialog, draft and pending location untouched.
 */
package com.example.tripforfun

internal fun clearPoiPreparing(state: TripRecordingUiState): TripRecordingUiState =
    state.copy(isPreparingPoi = false)
