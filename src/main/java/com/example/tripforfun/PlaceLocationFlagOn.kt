/*
 * Sets the place-location resolving flag and leaves every other state field unchanged.
 */
package com.example.tripforfun

internal class PlaceLocationFlagOn {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState =
        state.copy(isResolvingPlaceLocation = true)
}
