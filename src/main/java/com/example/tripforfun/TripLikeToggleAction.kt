/*
 * Callback that asks the feed view model to toggle the like on its bound trip's id.
 */
package com.example.tripforfun

internal class TripLikeToggleAction(
    private val feedViewModel: SharedFeedViewModel,
    private val trip: RemoteTripSummary,
) : () -> Unit {
    override fun invoke() {
        feedViewModel.toggleTripLike(trip.id)
    }
}
