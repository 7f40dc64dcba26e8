package com.example.tripforfun

internal fun beginSegmentHandleDragUpdate(
    uiState: FeedTripDetailUiState,
    handle: FeedTripSegmentHandle
): FeedTripDetailUiState {
    // Starting a handle drag clears the selected segment and pending sheet offset.
    return uiState.copy(
        isSegmentSheetDragging = true,
        dragHandle = handle,
        selectedSegment = null,
        pendingSegmentSheetOffsetPx = null
    )
}
