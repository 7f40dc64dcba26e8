package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent

/**
 * One editor intent as it runs: the store's pipeline plus the editor it belongs to, for the steps that also write
 * the trip's POI rows.
 */
internal class TripEditorPipeline(
    private val viewModel: TripEditorViewModel,
    private val context: PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>,
) {
    val state: EditorUiState get() = context.states.value

    suspend fun updateEditorState(transform: EditorUiState.() -> EditorUiState) = context.updateState { transform() }

    fun recalcLivePreview() = context.recalcLivePreview()

    suspend fun persistEditedPois(pois: List<PoiPoint>) = viewModel.persistEditedPois(pois)
}
