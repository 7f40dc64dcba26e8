package com.example.tripforfun

/**
 * Values already in state win, and restored ones only fill nulls. The editor draft is replaced
 * outright, even by null.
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
        isCapturePending = true,
        poiEditor = draft,
        pendingPoiLocation = state.pendingPoiLocation ?: restoredLocation,
        pendingPoiTripId = state.pendingPoiTripId ?: restoredTripId,
        errorMessage = null,
    )
