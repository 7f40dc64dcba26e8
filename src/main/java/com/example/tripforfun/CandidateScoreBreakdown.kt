/*
 * Serializable record of a candidate's score components; each defaults to 0.0, so any component
 * absent from input decodes as zero.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class CandidateScoreBreakdown(
    val baseRelevance: Double = 0.0,
    val scenic: Double = 0.0,
    val walkQuality: Double = 0.0,
    val overnightFit: Double = 0.0,
    val community: Double = 0.0,
    val detourPenalty: Double = 0.0,
    val uncertaintyPenalty: Double = 0.0
)
