/*
 * Replaces the state with loaded trip data but keeps the selection, focus key, gallery sheet and
 * saving flag from the previous state.
 */
package com.example.tripforfun

internal class TripDetailLoadTripLoadedUpdate(private val loadedState: TripDetailUiState) : TripDetailUpdate {
    override suspend operator fun invoke(s: TripDetailUiState): TripDetailUiState = loadedState.copy(
        selectedPoiIndex = s.selectedPoiIndex?.takeIf { index ->
            loadedState.tripInfo?.pois?.indices?.contains(index) == true
        },
        poiFocusRequestKey = s.poiFocusRequestKey,
        gallerySheetState = s.gallerySheetState,
        galleryFocusedPhotoKey = s.galleryFocusedPhotoKey?.let { focusedKey ->
            if (loadedState.tripInfo?.pois?.any { poi -> poi.photoUri == focusedKey || poi.remoteId == focusedKey } == true) {
                focusedKey
            } else {
                null
            }
        },
        isSavingToBuilder = s.isSavingToBuilder,
    )
}
