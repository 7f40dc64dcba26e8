package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent

@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown", "SwallowedException")
internal suspend fun PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>.setTripType(
    type: TripType
) {
    val st = EditorStateRef(this)
    // The type is held in tripType, separate from workingTrip, and always marks the editor
    // dirty.
    st.value = st.value.copy(tripType = type, hasUnsavedChanges = true)
}
