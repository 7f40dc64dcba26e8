/*
 * For each realtime PostgresAction, it reloads the public feed and passes the trip list
 * downstream. A failed load emits nothing, and the action's own content is ignored.
 */
package com.example.tripforfun

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

private class RemoteTripRepositoryPublicFeedCollector(
    private val repository: RemoteTripRepository,
    private val collector: FlowCollector<List<RemoteTrip>>
) : FlowCollector<PostgresAction> {
    override suspend fun emit(action: PostgresAction) {
        repository.getPublicFeed().onSuccess { trips ->
            collector.emit(trips)
        }
    }
}
