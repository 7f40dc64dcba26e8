package com.example.tripforfun

import kotlin.jvm.internal.Ref

/**
 * Ends preparation and opens a fresh editor. The pending trip id comes from the ref and may be
 * null.
 */
private fun applyResolvedPoiLocation(
    state: TripRecordingUiState,
    resolvedLocation: PendingPoiLocation,
    tripId: Ref.ObjectRef<String?>,
): TripRecordingUiState =
    state.copy(
        isPreparingPoi = false,
        isCapturePending = true,
        poiEditor = PoiEditorDraft(destination = "Pramoga"),
        pendingPoiLocation = resolvedLocation,
        pendingPoiTripId = tripId.element,
    )
