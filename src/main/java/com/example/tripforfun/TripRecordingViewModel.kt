/*
 * Exposes the trip recording screen's actions as plain methods. Each method wraps its arguments in
 * one TripRecordingIntent and sends it to the TripRecordingContainer, which owns the
 * TripRecordingUiState and emits TripRecordingAction effects. The ViewModel holds no logic of its
 * own, and its Factory builds the container from the application context.
 */
package com.example.tripforfun

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import pro.respawn.flowmvi.android.ContainerViewModel

class TripRecordingViewModel(
    container: TripRecordingContainer
) : ContainerViewModel<TripRecordingContainer, TripRecordingUiState, TripRecordingIntent, TripRecordingAction>(container) {
    fun restoreActiveTrip() = intent(TripRecordingIntent.RestoreActiveTrip)
    fun startTracking(tripId: String, title: String) = intent(TripRecordingIntent.StartTracking(tripId, title))
    fun stopTracking() = intent(TripRecordingIntent.StopTracking)
    fun preparePoi() = intent(TripRecordingIntent.PreparePoi)
    fun updatePoiDraft(draft: PoiEditorDraft) = intent(TripRecordingIntent.UpdatePoiDraft(draft))
    fun importPendingPoiPhotoFromSource(sourcePhotoUri: String) = intent(TripRecordingIntent.ImportPendingPoiPhotoFromSource(sourcePhotoUri))
    fun preparePendingPoiCameraCapture() = intent(TripRecordingIntent.PreparePendingPoiCameraCapture)
    fun completePendingPoiCameraCapture(result: CameraCaptureResult) = intent(TripRecordingIntent.CompletePendingPoiCameraCapture(result))
    /**
     * Carries a previously saved trip id, location and draft into the container. The id and
     * location are nullable and are passed on as given.
     */
    fun restorePendingPoiCapture(
        tripId: String?,
        location: PendingPoiLocation?,
        draft: PoiEditorDraft
    ) = intent(TripRecordingIntent.RestorePendingPoiCapture(tripId, location, draft))
    /**
     * Only the photo URI is required. The restored values default to null, so a caller with
     * nothing saved sends just the photo.
     */
    fun applyPendingPoiPhoto(
        photoUri: String,
        restoredTripId: String? = null,
        restoredLocation: PendingPoiLocation? = null,
        restoredDraft: PoiEditorDraft? = null
    ) = intent(TripRecordingIntent.ApplyPendingPoiPhoto(photoUri, restoredTripId, restoredLocation, restoredDraft))
    fun savePendingPoi(draft: PoiEditorDraft) = intent(TripRecordingIntent.SavePendingPoi(draft))
    fun saveExistingPoiPhotoFromSource(poiId: Long, sourcePhotoUri: String) = intent(TripRecordingIntent.SaveExistingPoiPhotoFromSource(poiId, sourcePhotoUri))
    fun openExistingPoiPhotoChoice(poiId: Long) = intent(TripRecordingIntent.OpenExistingPoiPhotoChoice(poiId))
    fun dismissExistingPoiPhotoChoice() = intent(TripRecordingIntent.DismissExistingPoiPhotoChoice)
    fun prepareExistingPoiCameraCapture() = intent(TripRecordingIntent.PrepareExistingPoiCameraCapture)
    fun completeExistingPoiCameraCapture(result: CameraCaptureResult) = intent(TripRecordingIntent.CompleteExistingPoiCameraCapture(result))
    fun clearPendingPoiDraft() = intent(TripRecordingIntent.ClearPendingPoiDraft)
    fun clearError() = intent(TripRecordingIntent.ClearError)

    class Factory(
        private val context: Context
    ) : ViewModelProvider.Factory {
        // Builds a TripRecordingViewModel whatever modelClass is asked for, so the cast to T is
        // not checked here.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The application context outlives any Activity, so the container made here does not
            // hold a screen's context.
            val appContext = context.applicationContext
            return TripRecordingViewModel(
                container = TripRecordingContainer(appContext)
            ) as T
        }
    }
}
