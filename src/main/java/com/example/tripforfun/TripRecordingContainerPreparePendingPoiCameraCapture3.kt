package com.example.tripforfun

/**
 * Records the target, hides the choice and clears any earlier message in one copy.
 */
private fun TripRecordingUiState.preparePendingPoiCameraCapture3(captureTarget: MediaCaptureRequest): TripRecordingUiState
{
    return copy(
        pendingPoiCameraCapture = captureTarget,
        showPendingPoiPhotoChoice = false,
        pendingPoiPhotoActionMessage = null
    )
}
