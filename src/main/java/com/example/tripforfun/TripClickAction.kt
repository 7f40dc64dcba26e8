/*
 * Click callback that hands its bound trip summary to the supplied handler.
 */
package com.example.tripforfun

private class TripClickAction(
    private val onTripClick: (RemoteTripSummary) -> Unit,
    private val trip: RemoteTripSummary,
) : () -> Unit {
    override fun invoke() {
        onTripClick(trip)
    }
}
