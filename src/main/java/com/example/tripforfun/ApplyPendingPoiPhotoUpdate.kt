/*
 * Builds the next UI state that opens the point editor with the given draft and clears any error.
 */
package com.example.tripforfun

internal class ApplyPendingPoiPhotoUpdate(
    private val targetTripId: String,
    private val restoredTrip: Trip?,
    private val targetLocation: PendingPoiLocation,
    private val nextDraft: PoiEditorDraft
) {
    suspend operator fun invoke(thisUpdateState: TripRecordingUiState): TripRecordingUiState {
        // Trip id, title, pending location and pending trip id come from the constructor only when
        // the state holds null. For example, a state that already has a pending location keeps it,
        // and targetLocation is ignored.
        return thisUpdateState.copy(
            currentTripId = thisUpdateState.currentTripId ?: targetTripId,
            currentTripTitle = thisUpdateState.currentTripTitle ?: restoredTrip?.title,
            showPoiDialog = true,
            poiDraft = nextDraft,
            pendingPoiLocation = thisUpdateState.pendingPoiLocation ?: targetLocation,
            pendingPoiTripId = thisUpdateState.pendingPoiTripId ?: targetTripId,
            errorMessage = null
        )
    }
}
