package com.example.tripforfun

/**
 * Ends a pending capture: clears the target and hides the choice; other fields keep their values.
 */
private fun TripRecordingUiState.completePendingPoiCameraCapture5(): TripRecordingUiState
{
    return copy(
        pendingPoiCameraCapture = null,
        showPendingPoiPhotoChoice = false
    )
}
