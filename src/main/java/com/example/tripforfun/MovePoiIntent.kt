/*
 * Reorders a POI with TripEditor.movePoi, copying the result into editedPois and workingTrip and
 * flagging unsaved changes.
 */
package com.example.tripforfun

internal suspend fun TripEditorPipeline.movePoiIntent(index: Int, direction: Int) {
    val moved = TripEditor.movePoi(state.editedPois, index, direction)
    updateEditorState {
        copy(
            editedPois = moved,
            workingTrip = workingTrip?.copy(pois = moved),
            hasUnsavedChanges = true
        )
    }
}
