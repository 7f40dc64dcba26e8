/*
 * Incoming or outgoing request data whose requestId is kept apart from userId, with createdAt as
 * an optional string.
 */
package com.example.tripforfun

data class FriendRequestItem(
    val requestId: String,
    val userId: String,
    val displayName: String,
    val username: String?,
    val avatarUrl: String?,
    val presence: FriendPresence,
    val createdAt: String?
)
