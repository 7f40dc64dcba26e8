package com.example.tripforfun

// Represents a page of friend search results.
// Parameters:
// - users: list of search result rows for a single page
// - nextCursor: optional cursor for requesting the following result page
data class FriendSearchPage(
    // List of friend search results
    val users: List<FriendSearchResultItem>,
    // Cursor for pagination
    val nextCursor: String?
)
