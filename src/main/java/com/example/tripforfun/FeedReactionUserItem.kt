/*
 * One user's reaction entry; only userId is guaranteed non-null.
 */
package com.example.tripforfun

data class FeedReactionUserItem(
    val userId: String,
    val displayName: String?,
    val avatarUrl: String?,
    val reactedAt: String?,
    val evidenceType: String?
)
