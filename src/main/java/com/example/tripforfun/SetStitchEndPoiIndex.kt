/*
 * Clamps a requested stitch end POI index into the edited list and stores it, lowering the start
 * index if it would pass the new end.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent

@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown", "SwallowedException")
internal suspend fun PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>.setStitchEndPoiIndex(
index: Int
) {
    val st = EditorStateRef(this)
    val lastIndex = st.value.editedPois.lastIndex
    // Returns early on an empty list, because lastIndex is -1 there and coerceIn(0, -1) would
    // throw.
    if (lastIndex < 0) return

    // With five POIs, 9 becomes 4 and -2 becomes 0.
    val idx = index.coerceIn(0, lastIndex)
    // Keep the start index from passing the new end index.
    val newStart = st.value.stitchStartPoiIndex.coerceAtMost(idx)

    st.value = st.value.copy(
        stitchStartPoiIndex = newStart,
        stitchEndPoiIndex = idx
    )
}
