/*
 * Copies the refreshed trips, places and savedPlaceIds into the state. It sets each error message
 * from its own Result and clears it on success.
 */
package com.example.tripforfun

internal fun applyRefreshedLists(
    renderLists: FeedRenderLists,
    tripsResult: Result<*>,
    placesResult: Result<*>,
    savedPlaceIds: Set<String>,
    state: SharedFeedUiState,
): SharedFeedUiState =
    state.copy(
        trips = renderLists.trips,
        places = renderLists.places,
        tripsErrorMessage = if (tripsResult.isSuccess) null else FeedMessage.TripsLoadFailed,
        placesErrorMessage = if (placesResult.isSuccess) null else FeedMessage.PlacesLoadFailed,
        savedPlaceIds = savedPlaceIds,
    )
