/*
 * Applies one received location point to the pipeline state through the shared current-point
 * update.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

private suspend fun PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>.handleLocationPoint(
    point: GeoPoint,
) {
    updateState {
        withCurrentPoint(point)
    }
}
