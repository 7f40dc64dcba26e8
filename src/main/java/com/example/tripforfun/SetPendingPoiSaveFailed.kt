package com.example.tripforfun

/**
 * Ends the POI save and sets the [TripRecordingMessage.PendingPoiSaveFailed] message.
 */
internal fun setPendingPoiSaveFailed(state: TripRecordingUiState): TripRecordingUiState =
    state.copy(
        isSavingPoi = false,
        errorMessage = TripRecordingMessage.PendingPoiSaveFailed,
    )
