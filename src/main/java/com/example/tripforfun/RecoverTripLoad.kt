/*
 * Recovery step for a failed trip load: marks the state failed, returning null instead of the
 * exception.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

internal suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.recoverTripLoad(
    e: Exception,
): Exception? {
    updateState { tripLoadFailed() }
    return null
}
