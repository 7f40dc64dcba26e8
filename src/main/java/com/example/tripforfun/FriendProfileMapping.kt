/*
 * Internal profile fields, the same as FriendListItem but without the friendsSince value.
 */
package com.example.tripforfun

internal data class FriendProfileMapping(
    val userId: String,
    val displayName: String,
    val username: String?,
    val avatarUrl: String?,
    val presence: FriendPresence
)
