/*
 * Marks a segment save as running on a state copy and stores the start and end indices held in the
 * refs.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun FeedTripDetailUiState.saveSelectedSegmentToBuilderApply(
    startIndex: Ref.IntRef,
    endIndex: Ref.IntRef
): FeedTripDetailUiState {
    return copy(
        isSavingSegmentToBuilder = true,
        segmentStartIndex = startIndex.element,
        segmentEndIndex = endIndex.element
    )
}
