/*
 * One comment on an object; author name, avatar and timestamps are nullable strings, not parsed
 * dates.
 */
package com.example.tripforfun

data class FeedCommentItem(
    val commentId: String,
    val objectType: String,
    val objectId: String,
    val authorUserId: String,
    val authorDisplayName: String?,
    val authorAvatarUrl: String?,
    val body: String,
    val status: String,
    val createdAt: String?,
    val updatedAt: String?,
    val deletedAt: String?
)
