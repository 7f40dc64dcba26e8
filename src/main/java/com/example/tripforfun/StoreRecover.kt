/*
 * Sets errorMessage to RefreshFailed for any exception, ignoring its type and content, and returns
 * null.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

internal suspend fun storeRecover(
    context: PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>,
    e: Exception,
): Exception? {
    context.updateState { copy(errorMessage = TripLiveMapMessage.RefreshFailed) }
    return null
}
