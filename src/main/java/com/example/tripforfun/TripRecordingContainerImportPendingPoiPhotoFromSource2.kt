package com.example.tripforfun

/**
 * Reopens the photo choice and drops any earlier action message.
 */
private fun TripRecordingUiState.importPendingPoiPhotoFromSource2(): TripRecordingUiState
{
    return copy(
        isProcessingPoiPhoto = true,
        errorMessage = null
    )
}
