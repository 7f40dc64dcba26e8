/*
 * Stores the draft from an UpdatePoiDraft intent and clears the error; other intents throw.
 */
package com.example.tripforfun

internal fun PoiDraftUpdate(intent: TripRecordingIntent): suspend TripRecordingUiState.() -> TripRecordingUiState = {
    copy(
        poiDraft = (intent as TripRecordingIntent.UpdatePoiDraft).draft,
        errorMessage = null,
    )
}
