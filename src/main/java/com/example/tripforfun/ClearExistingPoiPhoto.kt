package com.example.tripforfun

/**
 * Ends photo editing entirely, dropping the target POI and its URI.
 */
private fun clearExistingPoiPhoto(state: TripRecordingUiState): TripRecordingUiState =
    state.copy(
        editingPoiId = null,
        editingPoiPhotoUri = null,
        isSavingPoiPhoto = false,
    )
