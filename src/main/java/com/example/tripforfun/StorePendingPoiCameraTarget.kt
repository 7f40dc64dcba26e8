/*
 * Stores the pending camera target, clears the photo busy flag and clears any earlier message in
 * one copy.
 */
package com.example.tripforfun

private fun TripRecordingUiState.storePendingPoiCameraTarget(captureTarget: MediaCaptureRequest): TripRecordingUiState
{
    return copy(
        pendingPoiCameraTarget = captureTarget,
        isProcessingPoiPhoto = false,
        errorMessage = null
    )
}
