/*
 * Replaces the trip list and selected trip categories, and resets the visible trip limit to 10.
 */
package com.example.tripforfun

class TripCategoryToggleUpdate(
    private val nextTrips: List<RemoteTripSummary>,
    private val nextCategories: Set<PublicPlaceCategory>
) {
    fun update(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        trips = nextTrips,
        selectedTripCategories = nextCategories,
        visibleTripLimit = 10
    )
}
