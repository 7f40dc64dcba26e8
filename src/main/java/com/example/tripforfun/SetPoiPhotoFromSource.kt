package com.example.tripforfun

/**
 * Marks a save in progress and clears earlier errors.
 */
private fun setPoiPhotoFromSource(state: TripRecordingUiState): TripRecordingUiState =
    state.copy(
        isSavingPoiPhoto = true,
        errorMessage = null,
    )
