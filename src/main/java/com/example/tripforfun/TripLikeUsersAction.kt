/*
 * Callback that asks the feed view model to show which users liked its bound trip.
 */
package com.example.tripforfun

internal class TripLikeUsersAction(
    private val feedViewModel: SharedFeedViewModel,
    private val trip: RemoteTripSummary,
) : () -> Unit {
    override fun invoke() {
        feedViewModel.showTripLikeUsers(trip.id)
    }
}
