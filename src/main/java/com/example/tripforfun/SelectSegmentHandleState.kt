package com.example.tripforfun

/**
 * Picking a segment closes its map dialog and drops POI selection and photo focus.
 */
fun FeedTripDetailUiState.selectSegmentHandleState(handle: FeedTripSegmentHandle): FeedTripDetailUiState {
    return copy(
        selectedSegmentHandle = handle,
        isSegmentMapDialogOpen = false,
        selectedPoiIndex = null,
        galleryFocusedPhotoKey = null,
    )
}
