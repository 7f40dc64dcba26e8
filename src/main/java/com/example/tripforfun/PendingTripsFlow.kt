/*
 * Maps each trip list emitted by upstream into a list of pending feed trips, using a collector
 * wrapper per collection.
 */
package com.example.tripforfun

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PendingTripsFlow(
    private val upstream: Flow<List<Trip>>,
    private val repository: SharedFeedRepository,
) : Flow<List<PendingFeedTrip>> {

    override suspend fun collect(collector: FlowCollector<List<PendingFeedTrip>>) {
        // Each collect call starts a new upstream collection.
        upstream.collect(PendingTripsFlowCollector(collector, repository))
    }
}
