/*
 * Lets a no-argument callback end the view model's segment handle drag.
 */
package com.example.tripforfun

internal class EndSegmentHandleDragAction(
    private val receiver: FeedTripDetailViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.endSegmentHandleDrag()
    }
}
