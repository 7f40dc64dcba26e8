/*
 * Four presence states, where UNKNOWN is the default status that FriendPresence uses.
 */
package com.example.tripforfun

enum class FriendPresenceStatus {
    ONLINE,
    RECENTLY_ACTIVE,
    OFFLINE,
    UNKNOWN
}
