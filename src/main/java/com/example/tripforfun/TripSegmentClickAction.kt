/*
 * Click callback that hands its bound trip summary to the supplied feed segment handler.
 */
package com.example.tripforfun

internal class TripSegmentClickAction(
    private val onFeedTripSegmentClick: (RemoteTripSummary) -> Unit,
    private val trip: RemoteTripSummary,
) : () -> Unit {
    override fun invoke() {
        onFeedTripSegmentClick(trip)
    }
}
