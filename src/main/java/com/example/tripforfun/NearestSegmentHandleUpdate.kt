/*
 * Builds a reducer that moves the active segment handle to a nearest point index, reading track
 * points and the handle from shared refs. The stored range is first normalized against the point
 * count, and a null result leaves the state unchanged. The moved end is then bounded so that start
 * stays strictly before end.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun nearestSegmentHandleUpdate(
    points: Ref.ObjectRef<List<GeoPoint>>,
    handle: Ref.ObjectRef<FeedTripSegmentHandle>,
    nearestIndex: Int,
): suspend (FeedTripDetailUiState) -> FeedTripDetailUiState = update@{ state ->
    val maxIndex = points.element.lastIndex
    val safeRange = normalizeFeedSegmentIndexRange(
        pointCount = points.element.size,
        startIndex = state.segmentStartIndex,
        endIndex = state.segmentEndIndex,
    )
    if (safeRange == null) {
        state
    } else {
        val safeStart = safeRange.startIndex
        val safeEnd = safeRange.endIndex
        when (handle.element) {
            FeedTripSegmentHandle.START -> {
                // Start is bounded to 0..safeEnd - 1. For example, with 10 points and a range of
                // 2..6, start is limited to 0..5. A null result keeps the state.
                val nextStart = nearestIndex.coerceToFeedClosedRange(0, safeEnd - 1)
                    ?: return@update state
                // The same state is returned only when nothing would change. Otherwise both
                // indices are written, so a normalized partner index is stored too.
                if (nextStart == safeStart && state.segmentEndIndex == safeEnd) {
                    state
                } else {
                    state.copy(
                        segmentStartIndex = nextStart,
                        segmentEndIndex = safeEnd,
                    )
                }
            }

            FeedTripSegmentHandle.END -> {
                // End is bounded to safeStart + 1..lastIndex, which is 3..9 in the same example.
                val nextEnd = nearestIndex.coerceToFeedClosedRange(safeStart + 1, maxIndex)
                    ?: return@update state
                if (nextEnd == safeEnd && state.segmentStartIndex == safeStart) {
                    state
                } else {
                    state.copy(
                        segmentStartIndex = safeStart,
                        segmentEndIndex = nextEnd,
                    )
                }
            }
        }
    }
}
