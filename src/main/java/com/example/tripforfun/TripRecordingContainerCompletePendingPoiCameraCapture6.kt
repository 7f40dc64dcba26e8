package com.example.tripforfun

/**
 * Same reset as above; copy() leaves every other field unchanged.
 */
private fun TripRecordingUiState.completePendingPoiCameraCapture6(): TripRecordingUiState
{
    return copy(
        pendingPoiCameraCapture = null,
        showPendingPoiPhotoChoice = false
    )
}
