/*
 * Stores new stitch start and end fractions without marking unsaved changes, then calls the view
 * model's recalcLivePreview with this pipeline context.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent

@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown", "SwallowedException")
internal suspend fun PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>.setStitchRange(
start: Float,
end: Float,
viewModel: TripEditorViewModel
) {
    val st = EditorStateRef(this)
    st.value = st.value.copy(
        stitchStartFraction = start,
        stitchEndFraction = end
    )
    // This call runs only after the new fractions are written.
    viewModel.recalcLivePreview(this)
}
