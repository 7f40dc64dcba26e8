package com.example.tripforfun

/**
 * Marks a POI save as in progress and clears the last POI message.
 */
internal fun setPendingPoiFlag(state: TripRecordingUiState): TripRecordingUiState =
    state.copy(
        isSavingPoi = true,
        errorMessage = null,
    )
