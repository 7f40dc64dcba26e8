/*
 * Forwards each emitted list of pending trips to the feed store as a PendingTripsChanged intent
 * through the pipeline context.
 */
package com.example.tripforfun

import kotlinx.coroutines.flow.FlowCollector
import pro.respawn.flowmvi.api.PipelineContext

internal class PendingTripsCollector(
    private val context: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
) : FlowCollector<List<PendingFeedTrip>> {
    override suspend fun emit(value: List<PendingFeedTrip>) {
        context.intent(SharedFeedIntent.PendingTripsChanged(value))
    }
}
