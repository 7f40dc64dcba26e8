/*
 * Carries a feed ranking's component scores, abuse penalty and final score as one serializable
 * value.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding fills absent fields instead of throwing.
 */
@Serializable
data class RemoteFeedRanking(
    val policyVersion: String = "",
    val socialScore: Double = 0.0,
    val trustScore: Double = 0.0,
    val qualityScore: Double = 0.0,
    val freshnessScore: Double = 0.0,
    val abusePenalty: Double = 0.0,
    val finalScore: Double = 0.0,
    val calculatedAt: String? = null
)
