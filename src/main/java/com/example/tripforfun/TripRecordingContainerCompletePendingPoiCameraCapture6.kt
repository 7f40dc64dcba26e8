package com.example.tripforfun

/**
 * Same reset as above; copy() leaves every other field unchanged.
 */
internal fun TripRecordingUiState.completePendingPoiCameraCapture6(): TripRecordingUiState
{
    return copy(
        pendingPoiCameraTarget = null,
        isProcessingPoiPhoto = false
    )
}
