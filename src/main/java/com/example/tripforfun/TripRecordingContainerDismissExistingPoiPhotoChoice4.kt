package com.example.tripforfun

/**
 * Clears the id, camera target and choice together so no stale target outlives the dialog.
 */
private fun TripRecordingUiState.dismissExistingPoiPhotoChoice4(): TripRecordingUiState
{
    return copy(
        existingPoiPhotoTargetId = null,
        existingPoiCameraTarget = null,
        showExistingPoiPhotoChoice = false
    )
}
