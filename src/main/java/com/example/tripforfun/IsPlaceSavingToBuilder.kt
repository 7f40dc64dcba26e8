/*
 * Tells whether placeId is among the places saving to the builder.
 */
package com.example.tripforfun

internal fun isPlaceSavingToBuilder(
    state: SharedFeedUiState,
    placeId: String,
): Boolean = placeId in state.savingToBuilderPlaceIds
