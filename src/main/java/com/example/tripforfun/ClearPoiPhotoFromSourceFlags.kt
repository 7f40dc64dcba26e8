package com.example.tripforfun

/**
 * Resets the same fields as clearExistingPoiPhoto: the target POI, its camera target and the saving flag.
 */
internal fun clearPoiPhotoFromSourceFlags(state: TripRecordingUiState): TripRecordingUiState =
    state.copy(
        existingPoiPhotoTargetId = null,
        existingPoiCameraTarget = null,
        isSavingExistingPoiPhoto = false,
    )
