/*
 * Summarises how scenic a route is, as a serializable value.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Only scenicScore is required; the other fields take their defaults when absent from input.
 */
@Serializable
data class ScenicRouteSummaryDto(
    val scenicScore: Double,
    val scenicConfidence: Double? = null,
    val bestSegmentCount: Int = 0,
    val labels: Set<ScenicSegmentLabel> = emptySet()
)
