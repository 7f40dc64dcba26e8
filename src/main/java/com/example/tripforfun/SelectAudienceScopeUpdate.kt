/*
 * Switches the audience scope and resets trips to a loading state: the list is emptied, the limit
 * returns to 10 and any error is cleared.
 */
package com.example.tripforfun

internal class SelectAudienceScopeUpdate(
    private val scope: FeedAudienceScope,
    private val container: SharedFeedContainer,
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        audienceScope = scope,
        trips = emptyList(),
        pendingTrips = if (scope == FeedAudienceScope.ALL) {
            container.allPendingTrips.filterPendingTripsByType(
                state.selectedTripType,
                state.tripsSearchQuery,
            )
        } else {
            emptyList()
        },
        visibleTripLimit = 10,
        isLoading = true,
        tripsErrorMessage = null,
    )
}
