/*
 * One page of friends, an optional next-page cursor, and incoming and outgoing request counts.
 */
package com.example.tripforfun

data class FriendsPage(
    val friends: List<FriendListItem>,
    val nextCursor: String?,
    val incomingRequestCount: Int,
    val outgoingRequestCount: Int
)
