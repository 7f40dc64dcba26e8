/*
 * Lets a no-argument callback save the view model's selected segment to the builder.
 */
package com.example.tripforfun

internal class SaveSelectedSegmentToBuilderAction(
    private val receiver: FeedTripDetailViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.saveSelectedSegmentToBuilder()
    }
}
