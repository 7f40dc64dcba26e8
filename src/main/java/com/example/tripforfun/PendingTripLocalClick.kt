/*
 * Click callback that passes its pending trip's id to the supplied local-trip handler.
 */
package com.example.tripforfun

internal class PendingTripLocalClick(
    private val onLocalTripClick: (String) -> Unit,
    private val pending: PendingFeedTrip,
) : () -> Unit {
    override fun invoke() {
        onLocalTripClick(pending.tripId)
    }
}
