/*
 * Sends a dragged latitude and longitude to the view model, which snaps the handle to the nearest
 * point.
 */
package com.example.tripforfun

internal class MoveSegmentHandleAction(
    private val receiver: FeedTripDetailViewModel
) : (Double, Double) -> Unit {
    override fun invoke(lat: Double, lon: Double) {
        receiver.moveSegmentHandleToNearestPoint(lat, lon)
    }
}
