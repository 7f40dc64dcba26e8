/*
 * One-off outcomes to show the user, either load or action failures or confirmations of friend and
 * request changes; localized() turns each into text.
 */
package com.example.tripforfun

sealed interface FriendsMessage {
    data object LoadFailed : FriendsMessage

    data object RelationshipLoadFailed : FriendsMessage

    data object ActionFailed : FriendsMessage

    data object FriendRemoved : FriendsMessage

    data object RequestAccepted : FriendsMessage

    data object RequestRejected : FriendsMessage

    data object RequestCancelled : FriendsMessage

    data object RequestSent : FriendsMessage
}
