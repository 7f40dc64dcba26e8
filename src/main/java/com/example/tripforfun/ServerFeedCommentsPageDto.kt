/*
 * Holds one serializable page of comments on a feed object, with a next-page cursor and social
 * data.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds even when input omits any field.
 */
@Serializable
data class ServerFeedCommentsPageDto(
    val objectType: String = "",
    val objectId: String = "",
    val items: List<ServerFeedCommentDto> = emptyList(),
    val nextCursor: String? = null,
    val social: FeedSocialDto = FeedSocialDto(),
)
