/*
 * Immutable state for the trip recording screen. A non-null trip id means tracking is active.
 * Pending fields hold a new point's location, trip and camera target, and separate flags track
 * preparing, photo processing and saving.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIState

data class TripRecordingUiState(
    val currentTripId: String? = null,
    val currentTripTitle: String? = null,
    val showPoiDialog: Boolean = false,
    val poiDraft: PoiEditorDraft = PoiEditorDraft(type = "Pramoga"),
    val pendingPoiLocation: PendingPoiLocation? = null,
    val pendingPoiTripId: String? = null,
    val pendingPoiCameraTarget: MediaCaptureRequest? = null,
    val existingPoiPhotoTargetId: Long? = null,
    val existingPoiCameraTarget: MediaCaptureRequest? = null,
    val isPreparingPoi: Boolean = false,
    val isProcessingPoiPhoto: Boolean = false,
    val isSavingPoi: Boolean = false,
    val isSavingExistingPoiPhoto: Boolean = false,
    val errorMessage: TripRecordingMessage? = null
) : MVIState {
    /**
     * Derived rather than stored, so it can never disagree with currentTripId.
     */
    val isTracking: Boolean
        get() = currentTripId != null
    val showExistingPoiPhotoChoice: Boolean
        get() = existingPoiPhotoTargetId != null
}
