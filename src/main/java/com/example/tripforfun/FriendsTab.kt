/*
 * Declares four tab constants; their declaration order sets each constant's ordinal, starting at
 * zero.
 */
package com.example.tripforfun

enum class FriendsTab {
    FRIENDS,
    FIND,
    INCOMING,
    OUTGOING
}
