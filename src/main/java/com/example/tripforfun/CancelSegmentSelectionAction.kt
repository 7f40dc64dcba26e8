/*
 * Lets a no-argument callback cancel the view model's segment selection.
 */
package com.example.tripforfun

internal class CancelSegmentSelectionAction(
    private val receiver: FeedTripDetailViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.cancelSegmentSelection()
    }
}
