/*
 * Marks a place as publishing by adding its id to the in-progress ids.
 */
package com.example.tripforfun

internal class PublishPlaceAdd(
    private val placeId: String
) {
    operator fun invoke(state: MyTripsUiState): MyTripsUiState =
        state.copy(
            publishingPlaceIds = state.publishingPlaceIds + placeId
        )
}
