package com.example.tripforfun

/**
 * Keeps the editing POI and URI; only the saving flag resets.
 */
private fun clearExistingPoiPhotoFlags(state: TripRecordingUiState): TripRecordingUiState =
    state.copy(isSavingPoiPhoto = false)
