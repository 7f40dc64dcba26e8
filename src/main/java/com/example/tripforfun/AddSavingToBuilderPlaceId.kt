/*
 * Returns a new state whose savingToBuilderPlaceIds also contains placeId.
 */
package com.example.tripforfun

internal fun addSavingToBuilderPlaceId(
    state: SharedFeedUiState,
    placeId: String,
): SharedFeedUiState =
    state.copy(savingToBuilderPlaceIds = state.savingToBuilderPlaceIds + placeId)
