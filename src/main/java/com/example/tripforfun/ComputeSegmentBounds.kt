/*
 * Reports the track's last point index and its count of valid-coordinate points through Ref
 * holders.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun FeedTripDetailUiState.computeSegmentBounds(
    maxIndex: Ref.IntRef,
    validPointCount: Ref.IntRef,
) {
    val trackPoints = tripInfo?.trackPoints.orEmpty()
    // Is -1 when there is no trip or no points.
    maxIndex.element = trackPoints.lastIndex
    validPointCount.element = trackPoints.count { it.hasValidCoordinates() }
}
