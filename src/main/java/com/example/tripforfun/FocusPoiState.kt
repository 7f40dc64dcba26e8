/*
 * Selects a point of interest by index and bumps the focus key only for a valid index.
 */
package com.example.tripforfun

internal fun FeedTripDetailUiState.focusPoiState(targetPoiIndex: Int): FeedTripDetailUiState {
    // An out-of-range index (for example 3 with three pois) or missing pois clears the selection
    // and leaves the key unchanged.
    val validatedPoiIndex = targetPoiIndex.takeIf { poiIndex ->
        tripInfo?.pois?.indices?.contains(poiIndex) == true
    }
    return copy(
        selectedPoiIndex = validatedPoiIndex,
        poiFocusRequestKey = if (validatedPoiIndex != null) poiFocusRequestKey + 1 else poiFocusRequestKey,
    )
}
