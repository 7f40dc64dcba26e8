/*
 * Turns a state into its load-failed form: both progress flags are cleared and the load-failed
 * message is set.
 */
package com.example.tripforfun

internal class LoadFailedUpdate : suspend (TripDetailUiState) -> TripDetailUiState {
    override suspend fun invoke(state: TripDetailUiState): TripDetailUiState = state.copy(
        isLoading = false,
        isSavingToBuilder = false,
        errorMessage = TripDetailMessage.LoadFailed,
    )
}
