/*
 * Returns a new state with placeId removed from savingToBuilderPlaceIds.
 */
package com.example.tripforfun

internal fun removeSavingToBuilderPlaceId(
    state: SharedFeedUiState,
    placeId: String,
): SharedFeedUiState =
    state.copy(savingToBuilderPlaceIds = state.savingToBuilderPlaceIds - placeId)
