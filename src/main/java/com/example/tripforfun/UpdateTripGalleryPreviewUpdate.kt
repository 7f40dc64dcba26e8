package com.example.tripforfun

internal class UpdateTripGalleryPreviewUpdate(
    private val renderLists: FeedRenderLists,
    private val container: SharedFeedContainer,
) : suspend (SharedFeedUiState) -> SharedFeedUiState {
    override suspend fun invoke(state: SharedFeedUiState): SharedFeedUiState {
        // Trips come from renderLists, but the map selection is matched by id against
        // container.allTrips.
        val trips = renderLists.trips
        val selectedMapTrip = state.selectedMapTrip
        // Swap the selected map trip for its latest copy, keeping the old one if it is gone
        val syncedTrip = selectedMapTrip?.let { current ->
            container.allTrips.firstOrNull<RemoteTripSummary> { trip ->
                trip.id == current.id
            } ?: current
        }
        // Only trips and the selected map trip change; every other field is carried over.
        return state.copy(
            trips = trips,
            selectedMapTrip = syncedTrip
        )
    }
}
