package com.example.tripforfun

/**
 * Clears the busy flags together, so no spinner stays on after the error.
 */
internal val StoreErrorUpdate: suspend TripRecordingUiState.() -> TripRecordingUiState = {
    copy(
        isSavingPoi = false,
        isSavingExistingPoiPhoto = false,
        isPreparingPoi = false,
        isProcessingPoiPhoto = false,
        errorMessage = TripRecordingMessage.StoreError,
    )
}
