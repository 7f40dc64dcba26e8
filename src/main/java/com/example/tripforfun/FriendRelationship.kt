/*
 * Pairs a user id with a relationship status; presence defaults to FriendPresence(), which is
 * UNKNOWN and offline.
 */
package com.example.tripforfun

data class FriendRelationship(
    val userId: String,
    val status: FriendRelationshipStatus,
    val presence: FriendPresence = FriendPresence()
)
