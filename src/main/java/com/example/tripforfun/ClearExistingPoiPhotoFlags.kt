/*
 * Clears only the saving flag; the target POI and camera target stay.
 */
package com.example.tripforfun

internal fun clearExistingPoiPhotoFlags(state: TripRecordingUiState): TripRecordingUiState =
    state.copy(isSavingExistingPoiPhoto = false)
