/*
 * Replaces the photo URI of one edited POI, then writes the updated list into both editedPois and
 * the working trip and marks the editor as having unsaved changes.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent

@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown", "SwallowedException")
internal suspend fun PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>.setPoiPhoto(
index: Int,
photoUri: String
) {
    val st = EditorStateRef(this)
    val list = st.value.editedPois.toMutableList()
    // Any index out of range, including every index into an empty list, returns early and leaves
    // state unchanged.
    if (index !in list.indices) return

    val old = list[index]
    list[index] = old.copy(photoUri = photoUri)

    // The working trip gets the same updated POI list.
    st.value = st.value.copy(
        workingTrip =
            st.value.workingTrip?.copy(pois = list),
        editedPois = list,
        hasUnsavedChanges = true
    )
}
