/*
 * Sets the title of the edited POI at an index and copies the new list into the working trip,
 * marking unsaved changes. An out-of-range index does nothing.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.dsl.intent

fun TripEditorViewModel.updatePoiTitle(index: Int, title: String) = intent {
    val state = EditorStateRef(this)
    val processed = state.value.editedPois.toMutableList()
    if (index in processed.indices) {
        processed[index] = processed[index].copy(title = title)
        val current = state.value
        state.value = current.copy(
            workingTrip = current.workingTrip?.copy(pois = processed),
            editedPois = processed,
            hasUnsavedChanges = true,
        )
    }
}
