package com.example.tripforfun

/**
 * Ends the drag only; the segment indices and the active handle stay as they are.
 */
internal fun FeedTripDetailUiState.endSegmentHandleDrag2(): FeedTripDetailUiState =
    copy(
        isSegmentHandleDragging = false,
    )
