/*
 * Holds the result of a comment change: optional comment and status, plus the updated social
 * counts.
 */
package com.example.tripforfun

data class FeedCommentMutationResult(
    val objectType: String,
    val objectId: String,
    val commentId: String?,
    val status: String?,
    val comment: FeedCommentItem?,
    val social: FeedSocialDto,
)
