package com.example.tripforfun

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripRecordingContainer(
    private val mediaRepository: MediaCaptureRepository,
    private val appContext: Context
) : Container<TripRecordingUiState, TripRecordingIntent, TripRecordingAction> {

    // Reapplies a pending point-of-interest photo: resolves the trip and location to use,
    // removes a superseded photo and writes the updated draft back into state.
    private suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.applyPendingPoiPhoto(
        photoUri: String?,
        restoredTripId: String? = null,
        restoredLocation: PendingPoiLocation? = null,
        restoredDraft: PoiEditorDraft? = null
    ) {
        var currentState: TripRecordingUiState? = null
        withState { currentState = this }
        val state = currentState ?: return

        // Only look up the active trip when no trip id is known from any other source.
        val fallbackTrip = if (
            restoredTripId == null &&
            state.pendingPoiTripId == null &&
            state.currentTripId == null
        ) {
            findActiveTrip(appContext)
        } else {
            null
        }
        // Restored id wins, then pending, then current, then the active trip; the result may still
        // be null.
        val targetTripId = restoredTripId
            ?: state.pendingPoiTripId
            ?: state.currentTripId
            ?: fallbackTrip?.tripId

        val targetLocation = restoredLocation ?: state.pendingPoiLocation
        val baseDraft = restoredDraft ?: state.poiDraft
        val updatedDraft = baseDraft.copy(photoUri = photoUri)
        // A restored draft whose photoUri is null still falls back to the photo in state, so that
        // photo is the one compared and possibly deleted.
        val previousPhotoUri = restoredDraft?.photoUri ?: state.poiDraft.photoUri

        // Reapplying the same URI keeps the file; passing null while an earlier photo exists
        // deletes that earlier photo.
        if (previousPhotoUri != photoUri) {
            withContext(Dispatchers.IO) {
                mediaRepository.deleteSavedPhoto(previousPhotoUri)
            }
        }

        // Persisted before the state update.
        updatePendingPoiCaptureDraft(appContext, updatedDraft)

        updateState {
            // An existing currentTripId is kept; the active-trip lookup only fills an empty one.
            copy(
                showPoiEditor = true,
                currentTripId = currentTripId ?: fallbackTrip?.tripId,
                pendingPoiTripId = targetTripId,
                pendingPoiLocation = targetLocation,
                pendingCapturedPhotoUri = updatedDraft.photoUri,
                poiDraft = updatedDraft
            )
        }
    }
}
