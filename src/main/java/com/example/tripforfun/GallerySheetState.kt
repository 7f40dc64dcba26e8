/*
 * Copies the UI state with a new gallery sheet position, one of three enum states.
 */
package com.example.tripforfun

fun FeedTripDetailUiState.withGallerySheetState(sheetState: GallerySheetState): FeedTripDetailUiState {
    return copy(
        gallerySheetState = sheetState,
    )
}

/**
 * Galerie-BottomSheet Zustände.
 */
enum class GallerySheetState {
    HIDDEN,
    PEEK,
    EXPANDED
}
