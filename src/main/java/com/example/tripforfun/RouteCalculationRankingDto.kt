/*
 * Serializable ranking for a calculated route: scenic, community and risk scores with confidences,
 * a risk class, surface shares and hints; defaults let absent fields decode.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class RouteCalculationRankingDto(
    val scenicScore: Double = 0.0,
    val scenicConfidence: Double = 0.0,
    val communityScore: Double = 0.0,
    val riskScore: Double = 0.0,
    val riskConfidence: Double = 0.0,
    val riskClass: String = "",
    val pavedShare: Double = 0.0,
    val unpavedShare: Double = 0.0,
    val surfaceKnownShare: Double = 0.0,
    val surfaceHints: List<String> = emptyList(),
)
