package com.example.tripforfun

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripRecordingContainer(
    private val appContext: Context
) : Container<TripRecordingUiState, TripRecordingIntent, TripRecordingAction> {

    private suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.savePendingPoi(
        draft: PoiEditorDraft
    ) {
        // The state is read once here, and every later check uses this snapshot rather than the
        // state as updated below.
        var stateSnapshot: TripRecordingUiState? = null
        withState { stateSnapshot = this }
        val state = stateSnapshot ?: return
        // A save already in flight makes repeated submissions no-ops.
        if (state.isSavingPoi) return
        // Keep the photo already attached in the editor state when the submitted draft has none.
        val safeDraft = if (draft.photoUri.isNullOrBlank() && !state.poiDraft.photoUri.isNullOrBlank()) {
            draft.copy(photoUri = state.poiDraft.photoUri)
        } else {
            draft
        }
        updateState { markPoiSaving() }
        // Stored trips are searched only when the state holds no trip id at all.
        val restoredTrip = if (state.pendingPoiTripId == null && state.currentTripId == null) {
            findActiveTrip(appContext)
        } else {
            null
        }
        // Trip id precedence is pending POI trip, then current trip, then the restored active
        // trip; later steps use this id even when it is null.
        val tripId = state.pendingPoiTripId ?: state.currentTripId ?: restoredTrip?.tripId
        if (state.currentTripId == null && tripId != null) {
            updateState { attachTrip(tripId, restoredTrip) }
        } else if (state.pendingPoiTripId == null) {
            updateState { setPendingPoiTripId(tripId) }
        }
        val resolvedLocation = state.pendingPoiLocation ?: resolvePendingPoiLocation(appContext, tripId)
        if (resolvedLocation == null) {
            reportRecordingFailure(
                eventKey = "recording_pending_poi_location_missing",
                message = "Failed to resolve pending POI location.",
                details = mapOf(
                    "hasTripId" to (tripId != null).toString(),
                    "hasPendingTripId" to (state.pendingPoiTripId != null).toString(),
                    "hasCurrentTripId" to (state.currentTripId != null).toString()
                ),
                level = "warning"
            )
            // The saving flag is reset so the user can submit again.
            updateState { markPoiIdle() }
            action(TripRecordingAction.ShowToast(TripRecordingMessage.PendingPoiLocationMissing))
            return
        }
        updateState { applyPoiLocation(resolvedLocation) }
        val result = withContext(Dispatchers.IO) {
            runCatching { persistPendingPoi(safeDraft, tripId, appContext, resolvedLocation) }
        }
        result.onFailure { error ->
            reportRecordingFailure(
                eventKey = "recording_pending_poi_save_failed",
                message = "Failed to save pending POI.",
                throwable = error,
                details = mapOf(
                    "hasTripId" to (tripId != null).toString(),
                    "draftHasPhoto" to (!safeDraft.photoUri.isNullOrBlank()).toString(),
                    "draftType" to safeDraft.type
                )
            )
            updateState { clearPoiSaving() }
            return
        }
        // The photo file is kept because the persisted draft carries its URI.
        clearPendingPoiDraft(deletePhoto = false)
        action(TripRecordingAction.ShowToast(TripRecordingMessage.PoiSaved))
    }

}
