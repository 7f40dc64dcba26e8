/*
 * Sets the photo busy flag and clears any earlier message in one copy.
 */
package com.example.tripforfun

private fun TripRecordingUiState.markPendingPoiPhotoImporting(): TripRecordingUiState
{
    return copy(
        isProcessingPoiPhoto = true,
        errorMessage = null
    )
}
