/*
 * Drops a place id from the publishing ids, undoing what PublishPlaceAdd added.
 */
package com.example.tripforfun

internal class PublishPlaceRemove(
    private val placeId: String
) {
    operator fun invoke(state: MyTripsUiState): MyTripsUiState =
        state.copy(publishingPlaceIds = state.publishingPlaceIds - placeId)
}
