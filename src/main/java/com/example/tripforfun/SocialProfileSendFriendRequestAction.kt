/*
 * No-argument callback that asks the given view model to send a friend request.
 */
package com.example.tripforfun

internal class SocialProfileSendFriendRequestAction(
    private val viewModel: SocialProfileViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.sendFriendRequest()
    }
}
