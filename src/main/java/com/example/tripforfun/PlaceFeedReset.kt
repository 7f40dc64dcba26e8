/*
 * Builds a state transform that swaps in new trip and place lists, together with the distance
 * filter and sort for both tabs and the place distance anchor.
 */
package com.example.tripforfun

internal class PlaceFeedReset(
    private val location: FeedUserLocation?,
    private val targetTab: FeedContentTab,
    private val nextTrips: List<RemoteTripSummary>,
    private val nextPlaces: List<PublicPlaceFeedItem>,
    private val nextTripDistanceFilter: PublicPlaceDistanceFilter,
    private val nextTripSort: PublicPlaceSort,
    private val nextPlaceDistanceFilter: PublicPlaceDistanceFilter,
    private val nextPlaceSort: PublicPlaceSort,
) {
    /**
     * Only the limit of targetTab is reset (10 for TRIPS, 18 for PLACES), so the other tab keeps
     * its current limit; the anchor becomes location even when it is null, and the resolving flag
     * is always cleared.
     */
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        trips = nextTrips,
        places = nextPlaces,
        visibleTripLimit = if (targetTab == FeedContentTab.TRIPS) 10 else state.visibleTripLimit,
        visiblePlaceLimit = if (targetTab == FeedContentTab.PLACES) 18 else state.visiblePlaceLimit,
        selectedTripDistanceFilter = nextTripDistanceFilter,
        selectedTripSort = nextTripSort,
        selectedDistanceFilter = nextPlaceDistanceFilter,
        selectedPlaceSort = nextPlaceSort,
        placeDistanceAnchor = location,
        isResolvingPlaceLocation = false,
    )
}
