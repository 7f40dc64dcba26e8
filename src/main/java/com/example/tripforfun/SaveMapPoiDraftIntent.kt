/*
 * Turns the map POI draft into a new PoiPoint placed at the pending location and appended to the
 * edited list, closes the dialog with a reset draft, then refreshes the live preview and persists
 * the list.
 */
package com.example.tripforfun

internal suspend fun TripEditorPipeline.saveMapPoiDraftIntent(draft: PoiEditorDraft) {
    // Without a pending location or working trip, the save does nothing and the dialog stays open.
    val location = state.pendingMapPoiLocation ?: return
    val trip = state.workingTrip ?: return
    // The time of the nearest track point, so the trim's time window keeps the POI.
    val timestamp = trip.trackPoints.minByOrNull { MapProcessing.haversineDistance(location.lat, location.lon, it.lat, it.lon) }?.timestamp ?: System.currentTimeMillis()
    // Appending means the new POI's order index equals the old list size, e.g. three existing POIs
    // give index 3.
    val orderIndex = state.editedPois.size
    val updatedPois = state.editedPois + PoiPoint(
        lat = location.lat,
        lon = location.lon,
        type = draft.type,
        note = draft.note,
        timestamp = timestamp,
        orderIndex = orderIndex,
        photoUri = draft.photoUri,
        remoteId = stableTripPoiRemoteId(
            tripId = trip.id,
            lat = location.lat,
            lon = location.lon,
            timestamp = timestamp,
            orderIndex = orderIndex
        ),
        title = draft.title.trim().takeIf { it.isNotBlank() }
    )
    updateEditorState {
        copy(
            pendingMapPoiLocation = null,
            mapPoiDraft = PoiEditorDraft(type = "Pramoga"),
            showMapPoiDialog = false,
            editedPois = updatedPois,
            workingTrip = trip.copy(pois = updatedPois),
            hasUnsavedChanges = true
        )
    }
    recalcLivePreview()
    persistEditedPois(updatedPois)
}
