/*
 * Returns a state copy marking a POI save to the builder as in progress.
 */
package com.example.tripforfun

private fun FeedTripDetailUiState.savePoiToBuilderSetSaving(): FeedTripDetailUiState {
    return copy(isSavingPoiToBuilder = true)
}
