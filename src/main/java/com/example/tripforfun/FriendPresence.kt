/*
 * With all defaults, presence is UNKNOWN status, not online, and no last-seen time.
 */
package com.example.tripforfun

data class FriendPresence(
    val status: FriendPresenceStatus = FriendPresenceStatus.UNKNOWN,
    val isOnline: Boolean = false,
    val lastSeenAt: String? = null
)
