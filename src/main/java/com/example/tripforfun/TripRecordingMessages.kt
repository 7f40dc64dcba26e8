/*
 * Turns each trip-recording message into display text taken from the app's string resources
 * through the given Context. Media import failures are handed to their reason's own localized
 * extension instead of mapping to a single fixed string.
 */
package com.example.tripforfun

import android.content.Context

/**
 * The when is used as an expression over a sealed interface, so it must be exhaustive: a new
 * message without a branch fails to compile.
 */
fun TripRecordingMessage.localized(context: Context): String {
    return when (this) {
        TripRecordingMessage.StoreError -> context.getString(R.string.trip_recording_error_store)
        TripRecordingMessage.StartFailed -> context.getString(R.string.trip_recording_error_start)
        TripRecordingMessage.StartServiceFailed -> context.getString(R.string.trip_recording_error_start_service)
        TripRecordingMessage.StopFailed -> context.getString(R.string.trip_recording_error_stop)
        TripRecordingMessage.PoiLocationCaptureFailed -> context.getString(R.string.trip_recording_error_poi_location_capture)
        is TripRecordingMessage.MediaImportFailed -> reason.localized(context)
        TripRecordingMessage.CameraNoPhoto -> context.getString(R.string.media_error_camera_no_photo)
        TripRecordingMessage.PendingPoiPhotoAdded -> context.getString(R.string.trip_recording_pending_poi_photo_added)
        TripRecordingMessage.ExistingPoiPhotoAdded -> context.getString(R.string.trip_recording_existing_poi_photo_added)
        TripRecordingMessage.ExistingPoiPhotoSaveFailed -> context.getString(R.string.trip_recording_error_existing_poi_photo_save)
        TripRecordingMessage.PendingPoiLocationMissing -> context.getString(R.string.trip_recording_error_pending_poi_location)
        TripRecordingMessage.PendingPoiSaveFailed -> context.getString(R.string.trip_recording_error_pending_poi_save)
        TripRecordingMessage.PoiSaved -> context.getString(R.string.trip_poi_saved)
    }
}
