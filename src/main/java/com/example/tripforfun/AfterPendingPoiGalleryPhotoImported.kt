/*
 * Ends a gallery import by clearing only the photo busy flag; other fields keep their values.
 */
package com.example.tripforfun

internal fun TripRecordingUiState.afterPendingPoiGalleryPhotoImported(): TripRecordingUiState
{
    return copy(
        isProcessingPoiPhoto = false
    )
}
