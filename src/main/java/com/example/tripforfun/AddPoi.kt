/*
 * Adds a new POI to the trip being edited. It reads the editor state through the pipeline context
 * and builds the point with a timestamp, an order index and a stable remote id. It writes the
 * updated list into both the working trip and the edited list, then refreshes the live preview and
 * persists the list.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent

internal suspend fun TripEditorViewModel.addPoi(
    context: PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>,
    lat: Double,
    lon: Double,
    type: String,
    description: String,
    photoUri: String,
    title: String,
) {
    with(context) {
        val stateRef = EditorStateRef(context)
        val state = stateRef.value
        // With no working trip the call returns early, so nothing changes and nothing is
        // persisted.
        val trip = state.workingTrip ?: return
        // The time of the nearest track point, so the trim's time window keeps the POI.
        val timestamp = trip.trackPoints.minByOrNull { MapProcessing.haversineDistance(lat, lon, it.lat, it.lon) }?.timestamp ?: System.currentTimeMillis()
        // The index equals the current list size, so with two POIs the new one gets index 2 and
        // sits at the end.
        val orderIndex = state.editedPois.size
        val newPoi = PoiPoint(
            lat = lat,
            lon = lon,
            note = description,
            type = type,
            timestamp = timestamp,
            orderIndex = orderIndex,
            photoUri = photoUri,
            remoteId = stableTripPoiRemoteId(
                tripId = trip.id,
                lat = lat,
                lon = lon,
                timestamp = timestamp,
                orderIndex = orderIndex,
            ),
            title = title
        )
        val newList = state.editedPois + newPoi
        stateRef.value = state.copy(
            workingTrip = trip.copy(pois = newList),
            editedPois = newList,
            hasUnsavedChanges = true
        )

        recalcLivePreview()
        persistEditedPois(newList)
    }
}
