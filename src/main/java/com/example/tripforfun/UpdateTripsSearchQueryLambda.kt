package com.example.tripforfun

import kotlin.collections.emptyList

/**
 * Обновляет состояние ленты после смены поискового запроса по поездкам.
 */
internal class UpdateTripsSearchQueryLambda(
    private val snapshot: SharedFeedUiState,
    private val container: SharedFeedContainer,
    private val query: String,
    private val nextTrips: List<RemoteTripSummary>,
) : suspend (SharedFeedUiState) -> SharedFeedUiState {

    /**
     * Audience scope and trip type are read from snapshot, not from updateState, so the filter
     * uses the values captured with the snapshot.
     */
    override suspend fun invoke(updateState: SharedFeedUiState): SharedFeedUiState {
        // Отложенные поездки фильтруются только для общей аудитории
        val list = if (snapshot.audienceScope == FeedAudienceScope.ALL) {
            container.allPendingTrips.filterPendingTripsByType(
                snapshot.selectedTripType,
                query
            )
        } else {
            emptyList()
        }
        // Every new query resets the page size to 10 and replaces trips with nextTrips.
        return updateState.copy(
            trips = nextTrips,
            pendingTrips = list,
            visibleTripLimit = 10,
            tripsSearchQuery = query
        )
    }
}
