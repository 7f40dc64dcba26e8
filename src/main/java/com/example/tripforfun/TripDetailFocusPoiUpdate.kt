/*
 * Selects a trip POI by index and increments the focus request key on each valid selection.
 */
package com.example.tripforfun

internal class TripDetailFocusPoiUpdate(private val index: Int) : TripDetailUpdate {
    override suspend operator fun invoke(s: TripDetailUiState): TripDetailUiState {
        // Index 3 with two POIs, or no trip, clears the selection and keeps the key unchanged.
        val normalizedIndex = if (s.tripInfo?.pois?.indices?.contains(index) == true) {
            index
        } else {
            null
        }
        return s.copy(
            selectedPoiIndex = normalizedIndex,
            poiFocusRequestKey = if (normalizedIndex == null) s.poiFocusRequestKey else s.poiFocusRequestKey + 1,
        )
    }
}
