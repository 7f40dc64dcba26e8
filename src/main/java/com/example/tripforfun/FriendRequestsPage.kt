package com.example.tripforfun

// Represents a page of friend requests.
// Parameters:
// - requests: list of friend request items in this page
// - nextCursor: optional cursor for fetching the next page
data class FriendRequestsPage(
    val requests: List<FriendRequestItem>,
    val nextCursor: String?
)
