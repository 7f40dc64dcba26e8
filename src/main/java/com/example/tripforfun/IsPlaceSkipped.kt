/*
 * A place counts as skipped when it is already saved or listed in savingToMyPlacesPlaceIds.
 */
package com.example.tripforfun

internal fun isPlaceSkipped(
    state: SharedFeedUiState,
    placeId: String,
): Boolean = placeId in state.savedPlaceIds || placeId in state.savingToMyPlacesPlaceIds
