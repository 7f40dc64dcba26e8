/*
 * Passes a segment handle on to the view model to start dragging it.
 */
package com.example.tripforfun

internal class BeginSegmentHandleDragAction(
    private val receiver: FeedTripDetailViewModel
) : (FeedTripSegmentHandle) -> Unit {
    override fun invoke(handle: FeedTripSegmentHandle) {
        receiver.beginSegmentHandleDrag(handle)
    }
}
