/*
 * Clears the pending auto-trim suggestion by copying the editor state with it set to null, leaving
 * every other field unchanged.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent

internal fun TripEditorViewModel.dismissAutoTrim(
    context: PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>
) {
    val stateRef = EditorStateRef(context)
    stateRef.value = stateRef.value.copy(
        autoTrimSuggestion = null
    )
}
