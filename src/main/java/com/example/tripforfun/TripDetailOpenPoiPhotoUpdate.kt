/*
 * Expands the gallery sheet and focuses the given photo key, leaving the rest of the state
 * unchanged.
 */
package com.example.tripforfun

internal class TripDetailOpenPoiPhotoUpdate(private val photoKey: String) : TripDetailUpdate {
    override suspend operator fun invoke(s: TripDetailUiState): TripDetailUiState = s.copy(
        gallerySheetState = GallerySheetState.EXPANDED,
        galleryFocusedPhotoKey = photoKey,
    )
}
