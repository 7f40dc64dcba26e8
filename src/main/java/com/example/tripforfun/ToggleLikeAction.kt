/*
 * Lets a no-argument callback toggle the trip's like on the view model.
 */
package com.example.tripforfun

internal class ToggleLikeAction(
    private val receiver: FeedTripDetailViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.toggleLike()
    }
}
