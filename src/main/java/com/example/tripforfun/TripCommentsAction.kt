/*
 * Callback that asks the feed view model to open comments for its bound trip's id.
 */
package com.example.tripforfun

internal class TripCommentsAction(
    private val feedViewModel: SharedFeedViewModel,
    private val trip: RemoteTripSummary,
) : () -> Unit {
    override fun invoke() {
        feedViewModel.openTripComments(trip.id)
    }
}
