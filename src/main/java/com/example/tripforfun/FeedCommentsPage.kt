/*
 * One page of an object's comments, with social counts and a cursor for fetching the next page.
 */
package com.example.tripforfun

data class FeedCommentsPage(
    val objectType: String,
    val objectId: String,
    val comments: List<FeedCommentItem>,
    val nextCursor: String?,
    val social: FeedSocialDto,
)
