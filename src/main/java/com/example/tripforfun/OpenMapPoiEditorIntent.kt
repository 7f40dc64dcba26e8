package com.example.tripforfun

internal suspend fun TripEditorPipeline.openMapPoiEditorIntent(lat: Double, lon: Double) {
    // Opens a fresh draft at the given location and leaves add mode.
    updateEditorState {
        copy(
            pendingMapPoiLocation = EditorPoiLocation(lat, lon),
            pendingEditorPoi = null,
            poiEditorDraft = PoiEditorDraft(type = "Pramoga"),
            isAddPoiMode = false,
            showPoiEditor = true
        )
    }
}
