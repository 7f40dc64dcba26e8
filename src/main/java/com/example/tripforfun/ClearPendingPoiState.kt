package com.example.tripforfun

/**
 * Clears the saving flag once a POI save has finished.
 */
internal fun clearPendingPoiState(state: TripRecordingUiState): TripRecordingUiState =
    state.copy(
        isSavingPoi = false,
    )
