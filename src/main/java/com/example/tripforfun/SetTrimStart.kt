/*
 * Stores a new trim start fraction and marks the editor as having unsaved changes, then calls the
 * view model's recalcLivePreview with this pipeline context.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent

@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown", "SwallowedException")
internal suspend fun PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>.setTrimStart(
fraction: Float,
viewModel: TripEditorViewModel
) {
    val st = EditorStateRef(this)
    st.value = st.value.copy(
        trimStartFraction = fraction,
        hasUnsavedChanges = true
    )
    // This call runs only after the new fraction is written.
    viewModel.recalcLivePreview(this)
}
