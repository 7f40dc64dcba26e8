package com.example.tripforfun

/**
 * Clears every busy flag and hasDraft together, so no spinner stays on after the error.
 */
internal val StoreErrorUpdate: suspend TripRecordingUiState.() -> TripRecordingUiState = {
    copy(
        isSaving = false,
        isStopping = false,
        isLoading = false,
        hasDraft = false,
        message = TripRecordingMessage.StoreError,
    )
}
