/*
 * Handles any exception in the trip-detail pipeline by switching the state to its load-failed form
 * and then swallowing the exception.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

internal class LoadFailedRecovery : suspend (PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>, Exception) -> Exception? {
    override suspend fun invoke(
        context: PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>,
        e: Exception,
    ): Exception? {
        context.updateState(LoadFailedUpdate())
        // Returning null marks the exception as handled instead of passing it on.
        return null
    }
}
