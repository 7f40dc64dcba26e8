package com.example.tripforfun

import android.content.Context

/**
 * Looks up one string resource for the message and resolves it through the given Context.
 */
internal fun FriendsMessage.localized(context: Context): String {
    // The when has no else branch, so a new FriendsMessage case will not compile until it gets a
    // string here.
    val messageRes = when (this) {
        FriendsMessage.LoadFailed -> R.string.friends_error_load_failed
        FriendsMessage.ActionFailed -> R.string.friends_error_action_failed
        FriendsMessage.FriendRemoved -> R.string.friends_message_removed
        FriendsMessage.RequestAccepted -> R.string.friends_message_request_accepted
        FriendsMessage.RequestRejected -> R.string.friends_message_request_rejected
        FriendsMessage.RequestCancelled -> R.string.friends_message_request_cancelled
        FriendsMessage.RequestSent -> R.string.friends_message_request_sent
        FriendsMessage.RelationshipLoadFailed -> R.string.friends_error_relationship_load_failed
    }
    return context.getString(messageRes)
}
