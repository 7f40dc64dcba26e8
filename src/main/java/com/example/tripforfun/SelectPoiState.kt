/*
 * Keeps the index only if it exists in the trip's POI list; with three POIs, 5 or null clears the
 * selection.
 */
package com.example.tripforfun

fun FeedTripDetailUiState.selectPoiState(index: Int?): FeedTripDetailUiState {
    val normalizedIndex = index?.takeIf { selectedIndex ->
        tripInfo?.pois?.indices?.contains(selectedIndex) == true
    }
    return copy(
        galleryFocusedPhotoKey = normalizedIndex?.let { galleryFocusedPhotoKey },
        selectedPoiIndex = normalizedIndex,
    )
}
