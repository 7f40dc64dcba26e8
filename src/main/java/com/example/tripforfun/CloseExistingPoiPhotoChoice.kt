package com.example.tripforfun

/**
 * Clears the id (which closes the choice) and camera target together so no stale target outlives the dialog.
 */
internal fun TripRecordingUiState.closeExistingPoiPhotoChoice(): TripRecordingUiState
{
    return copy(
        existingPoiPhotoTargetId = null,
        existingPoiCameraTarget = null
    )
}
