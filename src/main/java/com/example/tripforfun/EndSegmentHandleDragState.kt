/*
 * Ends a segment handle drag and leaves the chosen indices untouched.
 */
package com.example.tripforfun

internal fun FeedTripDetailUiState.endSegmentHandleDragState(): FeedTripDetailUiState =
    copy(
        isSegmentHandleDragging = false,
    )
