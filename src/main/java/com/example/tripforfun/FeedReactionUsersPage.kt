/*
 * A page of users for one object and reaction type, with its own total count.
 */
package com.example.tripforfun

data class FeedReactionUsersPage(
    val objectType: String,
    val objectId: String,
    val reactionType: String,
    val totalCount: Int,
    val users: List<FeedReactionUserItem>
)
