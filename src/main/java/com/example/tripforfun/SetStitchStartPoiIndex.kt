/*
 * Clamps a requested stitch start POI index into the edited list and stores it, raising the end
 * index if it would fall below the new start.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent

@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown", "SwallowedException")
internal suspend fun PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>.setStitchStartPoiIndex(
index: Int
) {
    val st = EditorStateRef(this)
    val lastIndex = st.value.editedPois.lastIndex
    // Returns early on an empty list, because lastIndex is -1 there and coerceIn(0, -1) would
    // throw.
    if (lastIndex < 0) return

    // With five POIs, 7 becomes 4, and an end of 1 then rises to 4.
    val idx = index.coerceIn(0, lastIndex)
    // Keep the end index from falling below the new start index.
    val newEnd = st.value.stitchEndPoiIndex.coerceAtLeast(idx)

    st.value = st.value.copy(
        stitchStartPoiIndex = idx,
        stitchEndPoiIndex = newEnd
    )
}
