/*
 * Selects a POI by its index in the loaded trip's POI list, and treats an index that the list does
 * not contain as no selection.
 */
package com.example.tripforfun

internal class SelectPoiUpdate(
    private val index: Int?,
) : suspend (TripDetailUiState) -> TripDetailUiState {
    override suspend fun invoke(state: TripDetailUiState): TripDetailUiState {
        // An index outside the trip's POI list clears the selection
        val normalizedIndex = index?.takeIf { current ->
            state.tripInfo?.pois?.indices?.contains(current) == true
        }
        return state.copy(
            selectedPoiIndex = normalizedIndex,
            galleryFocusedPhotoKey = if (normalizedIndex != null) {
                state.galleryFocusedPhotoKey
            } else {
                null
            },
        )
    }
}
