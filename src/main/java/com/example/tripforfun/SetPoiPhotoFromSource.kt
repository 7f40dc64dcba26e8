/*
 * Marks an existing POI photo save as in progress and clears any error.
 */
package com.example.tripforfun

internal fun setPoiPhotoFromSource(state: TripRecordingUiState): TripRecordingUiState =
    state.copy(
        isSavingExistingPoiPhoto = true,
        errorMessage = null,
    )
