/*
 * Carries a feed comment mutation reply, decoded with kotlinx serialization.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes.
 */
@Serializable
data class ServerFeedCommentMutationResponseDto(
    val objectType: String = "",
    val objectId: String = "",
    val commentId: String? = null,
    val status: String? = null,
    val comment: ServerFeedCommentDto? = null,
    val social: FeedSocialDto = FeedSocialDto()
)
