/*
 * Callback that passes its bound trip's id to the feed view model's saveToBuilder.
 */
package com.example.tripforfun

internal class TripSaveToBuilderAction(
    private val feedViewModel: SharedFeedViewModel,
    private val trip: RemoteTripSummary,
) : () -> Unit {
    override fun invoke() {
        feedViewModel.saveToBuilder(trip.id)
    }
}
