package com.example.tripforfun

/**
 * Replaces the sheet state only; galleryFocusedPhotoKey and selection stay as they were.
 */
fun FeedTripDetailUiState.withGallerySheetState(sheetState: GallerySheetState): FeedTripDetailUiState {
    return copy(
        gallerySheetState = sheetState,
    )
}
