/*
 * Converts each incoming trip list into feed entries, keeping input order and dropping trips the
 * repository cannot summarize.
 */
package com.example.tripforfun

import kotlinx.coroutines.flow.FlowCollector

/**
 * Превращает список поездок в элементы ленты, пропуская те, для которых
 * [SharedFeedRepository.buildPendingFeedTrip] вернул null.
 */
class PendingTripsFlowCollector(
    private val collector: FlowCollector<List<PendingFeedTrip>>,
    private val repository: SharedFeedRepository,
) : FlowCollector<List<Trip>> {

    override suspend fun emit(value: List<Trip>) {
        // A fresh list per emission, so downstream never shares a mutable list.
        val trips = ArrayList<PendingFeedTrip>()
        val it2 = value.iterator()
        while (it2.hasNext()) {
            val summary = repository.buildPendingFeedTrip(it2.next())
            if (summary != null) {
                trips.add(summary)
            }
        }
        // Emits even when empty, e.g. an empty input or all nulls, so downstream still sees an
        // update.
        collector.emit(trips)
    }
}
