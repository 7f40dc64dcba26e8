package com.example.tripforfun

/**
 * Values already in state win, and restored ones only fill nulls; a null draft keeps the editor's.
 */
private fun restorePendingPoiCapture(
    state: TripRecordingUiState,
    restoredTripId: String?,
    restoredTrip: Trip?,
    restoredLocation: PendingPoiLocation?,
    draft: PoiEditorDraft?,
): TripRecordingUiState =
    state.copy(
        currentTripId = state.currentTripId ?: restoredTripId,
        currentTripTitle = state.currentTripTitle ?: restoredTrip?.title,
        poiDraft = draft ?: state.poiDraft,
        pendingPoiLocation = state.pendingPoiLocation ?: restoredLocation,
        pendingPoiTripId = state.pendingPoiTripId ?: restoredTripId,
        errorMessage = null,
    )
