/*
 * Sets the note of the edited POI at an index and copies the new list into the working trip,
 * marking unsaved changes. An index outside the list changes nothing.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.dsl.intent

fun TripEditorViewModel.updatePoiDescription(index: Int, description: String) = intent {
    val state = EditorStateRef(this)
    val processed = state.value.editedPois.toMutableList()
    if (index in processed.indices) {
        processed[index] = processed[index].copy(note = description)
        val current = state.value
        state.value = current.copy(
            workingTrip = current.workingTrip?.copy(pois = processed),
            editedPois = processed,
            hasUnsavedChanges = true,
        )
    }
}
