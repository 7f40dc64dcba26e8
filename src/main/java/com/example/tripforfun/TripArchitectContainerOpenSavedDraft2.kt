package com.example.tripforfun

class TripArchitectContainerOpenSavedDraft2 {
    /**
     * Shows loading and clears any earlier error or message.
     */
    operator fun invoke(updateState: TripArchitectUiState): TripArchitectUiState =
        updateState.copy(
            loading = true,
            error = null,
            message = null,
        )
}
