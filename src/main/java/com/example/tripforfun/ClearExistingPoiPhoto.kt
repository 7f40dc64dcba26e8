package com.example.tripforfun

/**
 * Ends photo editing entirely, dropping the target POI and its camera target.
 */
internal fun clearExistingPoiPhoto(state: TripRecordingUiState): TripRecordingUiState =
    state.copy(
        existingPoiPhotoTargetId = null,
        existingPoiCameraTarget = null,
        isSavingExistingPoiPhoto = false,
    )
