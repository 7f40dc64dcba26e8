/*
 * Serializable reaction result where every field has a default, so kotlinx decoding still succeeds
 * when keys are missing.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerFeedReactionResponseDto(
    val objectType: String = "",
    val objectId: String = "",
    val reactionType: String = "",
    val active: Boolean = false,
    val social: FeedSocialDto = FeedSocialDto()
)
