/*
 * Sets the cover photo URI on the working trip and marks the editor as having unsaved changes.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent

@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown", "SwallowedException")
internal suspend fun PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>.setTripPhoto(
photoUri: String
) {
    val st = EditorStateRef(this)
    // Without a working trip, nothing is stored and hasUnsavedChanges keeps its old value.
    val t = st.value.workingTrip ?: return

    st.value = st.value.copy(
        workingTrip = t.copy(coverPhotoUri = photoUri),
        hasUnsavedChanges = true
    )
}
