/*
 * Builds a reducer that expands the gallery sheet and focuses it on the given photo key.
 */
package com.example.tripforfun

internal fun photoOpenUpdate(photoKey: String): suspend (FeedTripDetailUiState) -> FeedTripDetailUiState = {
    it.copy(
        gallerySheetState = GallerySheetState.EXPANDED,
        galleryFocusedPhotoKey = photoKey,
    )
}
