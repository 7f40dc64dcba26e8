package com.example.tripforfun

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

private fun pendingTripsCollector(
    pipelineContext: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>
): FlowCollector<List<PendingFeedTrip>> = FlowCollector { trips ->
    pipelineContext.updateState {
        // The flag turns true on the first emission, even an empty list, so an empty result
        // differs from not yet loaded.
        copy(pendingTrips = trips, pendingTripsResolved = true)
    }
}

private fun remoteFeedCollector(
    pipelineContext: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>
): FlowCollector<List<RemoteTripSummary>> = FlowCollector { trips ->
    pipelineContext.updateState {
        copy(
            remoteTrips = trips,
            remoteResolved = true,
        )
    }
}

class SharedFeedContainer(
    private val feedRepository: SharedFeedRepository,
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {
    private fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.observePendingTrips() {
        // Collection runs in its own coroutine on the pipeline scope, so this call returns at
        // once.
        launch {
            feedRepository.observePendingTrips().collect(pendingTripsCollector(this@observePendingTrips))
        }
    }

    private fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.observeRemoteFeed() {
        launch {
            // Falls back to a default state when no snapshot is available yet.
            val currentState = this@observeRemoteFeed.snapshot() ?: SharedFeedUiState()
            // Scope and sort are read once here, so later state changes do not re-query this
            // collection.
            feedRepository.observeRemoteFeed(currentState.audienceScope, currentState.selectedTripSort)
                .collect(remoteFeedCollector(this@observeRemoteFeed))
        }
    }

}
