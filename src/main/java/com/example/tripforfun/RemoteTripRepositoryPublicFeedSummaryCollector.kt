package com.example.tripforfun

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reloads feed summaries for each realtime PostgresAction, ignoring the action's content. Each
 * successful load is emitted downstream. A second load follows after a 1.2-second delay, so one
 * action can emit twice.
 */
private class RemoteTripRepositoryPublicFeedSummaryCollector(
    private val repository: RemoteTripRepository,
    private val collector: FlowCollector<List<RemoteTripSummary>>
) : FlowCollector<PostgresAction> {
    override suspend fun emit(action: PostgresAction) {
        repository.getPublicFeedSummaries().onSuccess { summaries ->
            collector.emit(summaries)
        }

        // This suspends the collector, so the next action is handled only after both loads finish.
        delay(1_200)

        repository.getPublicFeedSummaries().onSuccess { refreshedSummaries ->
            collector.emit(refreshedSummaries)
        }
    }
}
