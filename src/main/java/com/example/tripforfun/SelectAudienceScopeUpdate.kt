package com.example.tripforfun

private class SelectAudienceScopeUpdate(
    private val scope: FeedAudienceScope,
    private val container: SharedFeedContainer,
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        audienceScope = scope,
        trips = emptyList(),
        filteredTrips = if (scope == FeedAudienceScope.ALL) {
            filterPendingTripsByType(
                container.allPendingTrips,
                state.selectedTripType,
                state.tripsSearchQuery,
            )
        } else {
            emptyList()
        },
        visibleTripCount = 10,
        isTripsLoading = true,
        isLoadingMoreTrips = false,
        tripsNextCursor = null,
        tripsErrorMessage = null,
    )
}
