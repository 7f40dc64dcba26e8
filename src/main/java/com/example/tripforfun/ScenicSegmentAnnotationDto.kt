/*
 * Serializable scenic scores and labels for a span between two point indices; labels default to
 * empty.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ScenicSegmentAnnotationDto(
    val fromPointIndex: Int,
    val toPointIndex: Int,
    val scores: ScenicScoresDto,
    val labels: Set<ScenicSegmentLabel> = emptySet(),
)
