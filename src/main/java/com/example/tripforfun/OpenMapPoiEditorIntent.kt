package com.example.tripforfun

internal suspend fun TripEditorPipeline.openMapPoiEditorIntent(lat: Double, lon: Double) {
    // Opens a fresh draft at the given location.
    updateEditorState {
        copy(
            pendingMapPoiLocation = EditorPoiLocation(lat, lon),
            mapPoiDraft = PoiEditorDraft(type = "Pramoga"),
            showMapPoiDialog = true
        )
    }
}
