/*
 * Friend row data, where username, avatar and friendsSince may be null but presence is always
 * required.
 */
package com.example.tripforfun

data class FriendListItem(
    val userId: String,
    val displayName: String,
    val username: String?,
    val avatarUrl: String?,
    val presence: FriendPresence,
    val friendsSince: String?
)
