/*
 * Produces a new state from the render lists' trips, with each of four reacting-id collections
 * adjusted for one trip id and the selected map trip refreshed from the container. For each
 * reaction flag, true adds the id, false removes it and null keeps that collection as it was.
 */
package com.example.tripforfun

internal class UpdateTripSocialStateUpdate(
    private val renderLists: FeedRenderLists,
    private val reactingLike: Boolean?,
    private val tripId: String,
    private val reactingSave: Boolean?,
    private val reactingRecommend: Boolean?,
    private val reactingVerifiedVisit: Boolean?,
    private val container: SharedFeedContainer,
) : suspend (SharedFeedUiState) -> SharedFeedUiState {
    override suspend fun invoke(state: SharedFeedUiState): SharedFeedUiState {
        val trips = renderLists.trips
        // Example: with tripId "t1" and the collection [a], true gives [a, t1], false gives [a],
        // and null returns the existing collection untouched.
        val reactingTripIds = when (reactingLike) {
            true -> state.reactingTripIds + tripId
            false -> state.reactingTripIds - tripId
            null -> state.reactingTripIds
        }
        val reactingSaveTripIds = when (reactingSave) {
            true -> state.reactingSaveTripIds + tripId
            false -> state.reactingSaveTripIds - tripId
            null -> state.reactingSaveTripIds
        }
        val reactingRecommendTripIds = when (reactingRecommend) {
            true -> state.reactingRecommendTripIds + tripId
            false -> state.reactingRecommendTripIds - tripId
            null -> state.reactingRecommendTripIds
        }
        val reactingVerifiedVisitTripIds = when (reactingVerifiedVisit) {
            true -> state.reactingVerifiedVisitTripIds + tripId
            false -> state.reactingVerifiedVisitTripIds - tripId
            null -> state.reactingVerifiedVisitTripIds
        }
        // When no map trip is selected this is null, and the let below keeps it null.
        val selectedMapTrip = state.selectedMapTrip
        // Swap the selected map trip for its latest copy, keeping the old one if it is gone
        val syncedTrip = selectedMapTrip?.let { current ->
            container.allTrips.firstOrNull<RemoteTripSummary> { it.id == current.id }
                ?: current
        }
        // Every other field keeps its value from the incoming state, since copy replaces only the
        // named ones.
        return state.copy(
                trips = trips,
                selectedMapTrip = syncedTrip,
                reactingTripIds = reactingTripIds,
                reactingSaveTripIds = reactingSaveTripIds,
                reactingRecommendTripIds = reactingRecommendTripIds,
                reactingVerifiedVisitTripIds = reactingVerifiedVisitTripIds
            )
    }
}
