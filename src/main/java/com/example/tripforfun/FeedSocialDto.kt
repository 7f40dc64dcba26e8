/*
 * Social counters and current-user flags for one feed item.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode as zero or false.
 */
@Serializable
data class FeedSocialDto(
    val commentCount: Int = 0,
    val likeCount: Int = 0,
    val saveCount: Int = 0,
    val recommendationCount: Int = 0,
    val verifiedVisitCount: Int = 0,
    val likedByCurrentUser: Boolean = false,
    val savedByCurrentUser: Boolean = false,
    val recommendedByCurrentUser: Boolean = false,
    val verifiedByCurrentUser: Boolean = false,
)
