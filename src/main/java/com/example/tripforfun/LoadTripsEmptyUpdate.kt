package com.example.tripforfun

private class LoadTripsEmptyUpdate {
    /**
     * Clears any earlier error; trips and places already shown stay visible.
     */
    operator fun invoke(state: MyTripsUiState): MyTripsUiState =
        state.copy(
            // Only show loading when there is nothing to display yet
            isLoading = state.trips.isEmpty() && state.places.isEmpty(),
            dbError = null
        )
}
