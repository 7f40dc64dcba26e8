package com.example.tripforfun

/**
 * Esegue l'aggancio alle strade (snap to road) del viaggio con i POI modificati.
 */
internal suspend fun TripEditorViewModel.applySnapToRoadResult(
    trip: TripInfo,
    s: EditorUiState
): Result<TripInfo> {
    // Snapping uses the edited POIs, not the ones on the passed trip.
    val tripToSnap = trip.copy(pois = s.editedPois)
    return RoadSnapper.snapTripToRoad(tripToSnap, s.tripType)
}
