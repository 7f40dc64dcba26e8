/*
 * Polls persisted route execution every 2.5 seconds and pushes its map snapshot into the pipeline
 * state until the scope is cancelled.
 */
package com.example.tripforfun

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.PipelineContext

private suspend fun CoroutineScope.pollActivePlan(
    context: PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>,
    container: TripLiveMapContainer,
) {
    while (isActive) {
        // Loading runs on the IO dispatcher; when nothing is stored the snapshot is null, which
        // clears the plan fields.
        val snapshot = withContext(Dispatchers.IO) {
            container.executionPersistence.load()?.toActiveRouteExecutionMapSnapshot()
        }
        context.updateState { withActivePlanSnapshot(snapshot) }
        delay(2_500L)
    }
}
