package com.example.tripforfun

/**
 * Picking a segment handle drops POI selection and photo focus.
 */
fun FeedTripDetailUiState.selectSegmentHandleState(handle: FeedTripSegmentHandle): FeedTripDetailUiState {
    return copy(
        activeSegmentHandle = handle,
        selectedPoiIndex = null,
        galleryFocusedPhotoKey = null,
    )
}
