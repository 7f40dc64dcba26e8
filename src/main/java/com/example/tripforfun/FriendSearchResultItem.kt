package com.example.tripforfun

// Represents a friend search result row.
// Parameters:
// - userId: identifier of the found user
// - displayName: display name of the user
// - username: optional username
// - avatarUrl: optional avatar image URL
// - presence: online status for user
// - relationship: relationship between viewer and that user
data class FriendSearchResultItem(
    // User's id
    val userId: String,
    // User's name
    val displayName: String,
    // User's username
    val username: String?,
    // User's avatar URL
    val avatarUrl: String?,
    // Online status
    val presence: FriendPresence,
    // Relationship between viewer and that user
    val relationship: FriendRelationshipStatus
)
