/*
 * Five relationship states, with pending requests split by direction into incoming and outgoing.
 */
package com.example.tripforfun

enum class FriendRelationshipStatus {
    NONE,
    FRIENDS,
    PENDING_INCOMING,
    PENDING_OUTGOING,
    UNKNOWN
}
