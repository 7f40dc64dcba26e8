package com.example.tripforfun

private class PlaceLocationFlagOn {
    /**
     * Only isRequestingPlaceLocation changes; the rest of the state is kept.
     */
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState =
        state.copy(isRequestingPlaceLocation = true)
}
