/*
 * Callback bound to one pending trip that asks the feed view model to cancel it by id.
 */
package com.example.tripforfun

internal class PendingTripCancelAction(
    private val feedViewModel: SharedFeedViewModel,
    private val pending: PendingFeedTrip,
) : () -> Unit {
    override fun invoke() {
        feedViewModel.cancelPendingTrip(pending.tripId)
    }
}
