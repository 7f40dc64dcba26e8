/*
 * Ends a failed camera import by clearing the pending target and the photo busy flag.
 */
package com.example.tripforfun

internal fun TripRecordingUiState.afterPendingPoiCameraImportFailed(): TripRecordingUiState
{
    return copy(
        pendingPoiCameraTarget = null,
        isProcessingPoiPhoto = false
    )
}
