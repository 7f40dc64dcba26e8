/*
 * Returns a state copy with the POI-to-builder saving flag cleared.
 */
package com.example.tripforfun

internal fun FeedTripDetailUiState.savePoiToBuilderClearSaving(): FeedTripDetailUiState {
    return copy(isSavingPoiToBuilder = false)
}
