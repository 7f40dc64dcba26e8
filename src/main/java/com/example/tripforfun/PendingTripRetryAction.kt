/*
 * Callback bound to one pending trip that asks the feed view model to retry it by id.
 */
package com.example.tripforfun

internal class PendingTripRetryAction(
    private val feedViewModel: SharedFeedViewModel,
    private val pending: PendingFeedTrip,
) : () -> Unit {
    override fun invoke() {
        feedViewModel.retryPendingTrip(pending.tripId)
    }
}
