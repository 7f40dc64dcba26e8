package com.example.tripforfun

/**
 * Ends a pending capture: clears the target and the photo busy flag; other fields keep their values.
 */
internal fun TripRecordingUiState.afterPendingPoiCameraPhotoAdded(): TripRecordingUiState
{
    return copy(
        pendingPoiCameraTarget = null,
        isProcessingPoiPhoto = false
    )
}
