package com.example.tripforfun

internal fun beginSegmentHandleDragUpdate(
    uiState: FeedTripDetailUiState,
    handle: FeedTripSegmentHandle
): FeedTripDetailUiState {
    // Starting a handle drag makes the dragged handle the active one.
    return uiState.copy(
        isSegmentHandleDragging = true,
        activeSegmentHandle = handle
    )
}
