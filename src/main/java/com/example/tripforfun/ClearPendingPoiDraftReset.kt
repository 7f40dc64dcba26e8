/*
 * Returns a copy of the state with the point dialog closed and a fresh draft of type "Pramoga".
 * The pending location, trip and camera request are cleared, and both busy flags are reset.
 * errorMessage stays as it was.
 */
package com.example.tripforfun

internal class ClearPendingPoiDraftReset {
    suspend operator fun invoke(thisUpdateState: TripRecordingUiState): TripRecordingUiState {
        return thisUpdateState.copy(
            showPoiDialog = false,
            poiDraft = PoiEditorDraft(type = "Pramoga"),
            pendingPoiLocation = null,
            pendingPoiTripId = null,
            pendingPoiCameraTarget = null,
            isSavingPoi = false,
            isProcessingPoiPhoto = false
        )
    }
}
