/*
 * Applies a trip-type filter by swapping in the given trips, recomputing pending trips from the
 * container and resetting the visible count to 10.
 */
package com.example.tripforfun

internal class SelectTripTypeFilterUpdate(
    private val snapshot: SharedFeedUiState,
    private val container: SharedFeedContainer,
    private val tripType: TripType?,
    private val nextTrips: List<RemoteTripSummary>
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState {
        // The audience scope and search query come from the snapshot, not the state passed in;
        // pending trips are filtered only under the ALL scope, and every other scope shows none.
        val nextPendingTrips = if (snapshot.audienceScope == FeedAudienceScope.ALL) {
            container.allPendingTrips
                .filterPendingTripsByType(tripType, snapshot.tripsSearchQuery)
        } else {
            emptyList()
        }
        return state.copy(
            trips = nextTrips,
            pendingTrips = nextPendingTrips,
            visibleTripLimit = 10,
            selectedTripType = tripType
        )
    }
}
