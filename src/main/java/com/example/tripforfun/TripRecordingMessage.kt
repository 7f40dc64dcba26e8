/*
 * Lists the trip-recording outcomes that can be shown to the user: failures of storage, start,
 * stop, location capture and photo saves, plus notices for added photos and saved points.
 */
package com.example.tripforfun

sealed interface TripRecordingMessage {
    data object StoreError : TripRecordingMessage
    data object StartFailed : TripRecordingMessage
    data object StartServiceFailed : TripRecordingMessage
    data object StopFailed : TripRecordingMessage
    data object PoiLocationCaptureFailed : TripRecordingMessage
    /**
     * The only case with a payload; its failure reason picks the text.
     */
    data class MediaImportFailed(val reason: MediaImportFailure) : TripRecordingMessage
    data object CameraNoPhoto : TripRecordingMessage
    data object PendingPoiPhotoAdded : TripRecordingMessage
    data object ExistingPoiPhotoAdded : TripRecordingMessage
    data object ExistingPoiPhotoSaveFailed : TripRecordingMessage
    data object PendingPoiLocationMissing : TripRecordingMessage
    data object PendingPoiSaveFailed : TripRecordingMessage
    data object PoiSaved : TripRecordingMessage
}
