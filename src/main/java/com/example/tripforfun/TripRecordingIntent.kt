/*
 * Defines the closed set of actions a FlowMVI store accepts for trip recording: starting, stopping
 * and restoring tracking, and drafting, photographing and saving points of interest. Because the
 * interface is sealed, a when expression over it must cover every case.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent

sealed interface TripRecordingIntent : MVIIntent {
    data class StartTracking(
        val tripId: String,
        val title: String
    ) : TripRecordingIntent
    data object StopTracking : TripRecordingIntent
    data object RestoreActiveTrip : TripRecordingIntent
    data object PreparePoi : TripRecordingIntent
    data class UpdatePoiDraft(val draft: PoiEditorDraft) : TripRecordingIntent
    /**
     * Camera capture has two separate prepare and complete pairs: one for the pending point still
     * being drafted, the other for an existing saved point.
     */
    data object PreparePendingPoiCameraCapture : TripRecordingIntent
    data class CompletePendingPoiCameraCapture(val result: CameraCaptureResult) : TripRecordingIntent
    data object PrepareExistingPoiCameraCapture : TripRecordingIntent
    data class CompleteExistingPoiCameraCapture(val result: CameraCaptureResult) : TripRecordingIntent
    data class ImportPendingPoiPhotoFromSource(val sourcePhotoUri: String) : TripRecordingIntent
    /**
     * The three restored fields default to null, so callers may send only photoUri.
     */
    data class ApplyPendingPoiPhoto(
        val photoUri: String,
        val restoredTripId: String? = null,
        val restoredLocation: PendingPoiLocation? = null,
        val restoredDraft: PoiEditorDraft? = null
    ) : TripRecordingIntent
    data class OpenExistingPoiPhotoChoice(val poiId: Long) : TripRecordingIntent
    data object DismissExistingPoiPhotoChoice : TripRecordingIntent
    data class SaveExistingPoiPhotoFromSource(
        val poiId: Long,
        val sourcePhotoUri: String
    ) : TripRecordingIntent
    /**
     * A draft is always required here, while tripId and location may be null.
     */
    data class RestorePendingPoiCapture(
        val tripId: String?,
        val location: PendingPoiLocation?,
        val draft: PoiEditorDraft
    ) : TripRecordingIntent
    data class SavePendingPoi(val draft: PoiEditorDraft) : TripRecordingIntent
    data object ClearPendingPoiDraft : TripRecordingIntent
    data object ClearError : TripRecordingIntent
}
