/*
 * Callback that asks the feed view model to toggle saving for its bound trip, by id.
 */
package com.example.tripforfun

internal class TripSaveToggleAction(
    private val feedViewModel: SharedFeedViewModel,
    private val trip: RemoteTripSummary,
) : () -> Unit {
    override fun invoke() {
        feedViewModel.toggleTripSave(trip.id)
    }
}
