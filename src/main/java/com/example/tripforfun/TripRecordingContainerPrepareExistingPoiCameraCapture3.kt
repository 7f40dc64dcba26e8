package com.example.tripforfun

/**
 * Stores the target, hides the choice and clears any earlier message in one copy.
 */
private fun TripRecordingUiState.prepareExistingPoiCameraCapture3(captureTarget: MediaCaptureRequest): TripRecordingUiState
{
    return copy(
        existingPoiCameraTarget = captureTarget,
        showExistingPoiPhotoChoice = false,
        pendingPoiPhotoActionMessage = null
    )
}
