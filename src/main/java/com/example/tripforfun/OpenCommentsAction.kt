/*
 * Lets a no-argument callback open the trip's comments on the view model.
 */
package com.example.tripforfun

internal class OpenCommentsAction(
    private val receiver: FeedTripDetailViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.openComments()
    }
}
