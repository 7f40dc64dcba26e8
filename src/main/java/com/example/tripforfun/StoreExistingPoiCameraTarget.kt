package com.example.tripforfun

/**
 * Stores the target and clears any earlier message in one copy.
 */
internal fun TripRecordingUiState.storeExistingPoiCameraTarget(captureTarget: MediaCaptureRequest): TripRecordingUiState
{
    return copy(
        existingPoiCameraTarget = captureTarget,
        errorMessage = null
    )
}
