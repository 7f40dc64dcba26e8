/*
 * Records which existing POI gets a photo and clears the error; any other intent type throws
 * ClassCastException.
 */
package com.example.tripforfun

internal fun OpenExistingPoiPhotoChoiceUpdate(intent: TripRecordingIntent): suspend TripRecordingUiState.() -> TripRecordingUiState = {
    copy(
        existingPoiPhotoTargetId = (intent as TripRecordingIntent.OpenExistingPoiPhotoChoice).poiId,
        errorMessage = null,
    )
}
