package com.example.tripforfun

/** Lista nueva de viajes y cierra el mapa si miraba ese viaje. */
internal class DeleteOwnTripRemoveTrip(
    private val renderLists: FeedRenderLists,
    private val cleanTripId: String,
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState {
        val remaining = renderLists.trips
        // The trip list is taken from renderLists as is; only selectedMapTrip checks cleanTripId.
        val nextMap = state.selectedMapTrip?.takeIf { it.id != cleanTripId }
        return state.copy(trips = remaining, selectedMapTrip = nextMap)
    }
}
