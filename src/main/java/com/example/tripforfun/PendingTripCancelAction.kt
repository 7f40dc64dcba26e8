package com.example.tripforfun

/**
 * Cancels by the captured pending entry's trip id on every invocation.
 */
private class PendingTripCancelAction(
    private val feedViewModel: SharedFeedViewModel,
    private val pending: PendingFeedTrip,
) : () -> Unit {
    override fun invoke() {
        feedViewModel.cancelPendingTrip(pending.tripId)
    }
}
