/*
 * Lets a no-argument callback show who liked the trip on the view model.
 */
package com.example.tripforfun

internal class ShowTripLikeUsersAction(
    private val receiver: FeedTripDetailViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.showTripLikeUsers()
    }
}
