/*
 * Carries one required overall scenic score, plus an optional confidence and optional per-aspect
 * scores.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * When decoding, only scenicScore must be present, and any other missing field becomes null.
 */
@Serializable
data class ScenicScoresDto(
    val scenicScore: Double,
    val scenicConfidence: Double? = null,
    val greenScore: Double? = null,
    val blueScore: Double? = null,
    val openViewScore: Double? = null,
    val reliefScore: Double? = null,
    val culturalScore: Double? = null,
    val communityScore: Double? = null
)
