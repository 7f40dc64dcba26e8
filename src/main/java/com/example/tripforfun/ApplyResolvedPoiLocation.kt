package com.example.tripforfun

/**
 * Ends preparation and opens a fresh editor. The pending trip id may be null.
 */
internal fun applyResolvedPoiLocation(
    state: TripRecordingUiState,
    resolvedLocation: PendingPoiLocation,
    tripId: String?,
): TripRecordingUiState =
    state.copy(
        isPreparingPoi = false,
        showPoiDialog = true,
        poiDraft = PoiEditorDraft(type = "Pramoga"),
        pendingPoiLocation = resolvedLocation,
        pendingPoiTripId = tripId,
    )
