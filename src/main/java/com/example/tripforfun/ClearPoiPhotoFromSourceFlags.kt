package com.example.tripforfun

/**
 * Resets the same fields as clearExistingPoiPhoto: the target POI, its URI and the saving flag.
 */
private fun clearPoiPhotoFromSourceFlags(state: TripRecordingUiState): TripRecordingUiState =
    state.copy(
        editingPoiId = null,
        editingPoiPhotoUri = null,
        isSavingPoiPhoto = false,
    )
