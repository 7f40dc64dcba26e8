/*
 * Leaves segment selection mode, ends any drag and resets the active handle to START.
 */
package com.example.tripforfun

internal fun cancelSegmentSelectionUpdate(uiState: FeedTripDetailUiState): FeedTripDetailUiState {
    return uiState.copy(
        isSegmentSelectionMode = false,
        activeSegmentHandle = FeedTripSegmentHandle.START,
        isSegmentHandleDragging = false
    )
}
