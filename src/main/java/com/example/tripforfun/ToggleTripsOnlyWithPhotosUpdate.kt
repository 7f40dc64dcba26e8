/*
 * Returns a copy of the state holding the given trip list and photos-only flag, with the visible
 * trip limit reset to 10.
 */
package com.example.tripforfun

internal class ToggleTripsOnlyWithPhotosUpdate(
    private val nextTrips: List<RemoteTripSummary>,
    private val enabled: Boolean,
) : suspend (SharedFeedUiState) -> SharedFeedUiState {
    override suspend fun invoke(state: SharedFeedUiState): SharedFeedUiState {
        return state.copy(
            trips = nextTrips,
            visibleTripLimit = 10,
            tripsOnlyWithPhotos = enabled
        )
    }
}
