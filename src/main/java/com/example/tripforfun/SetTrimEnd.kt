/*
 * Stores a new trim end fraction and marks the editor as having unsaved changes, then calls the
 * view model's recalcLivePreview with this pipeline context.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent

@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown", "SwallowedException")
internal suspend fun PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>.setTrimEnd(
fraction: Float,
viewModel: TripEditorViewModel
) {
    val st = EditorStateRef(this)
    st.value = st.value.copy(
        trimEndFraction = fraction,
        hasUnsavedChanges = true
    )
    // This call runs only after the new fraction is written.
    viewModel.recalcLivePreview(this)
}
