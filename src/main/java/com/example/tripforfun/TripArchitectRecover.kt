/*
 * Catches an exception from the store pipeline and updates the state with recoverUpdate.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

internal class TripArchitectRecover : suspend PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.(Exception) -> Exception? {
    override suspend fun invoke(
        context: PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>,
        e: Exception,
    ): Exception? = with(context) {
        updateState { recoverUpdate() }
        // Returning null treats the exception as handled, so the pipeline does not rethrow it.
        null
    }
}
