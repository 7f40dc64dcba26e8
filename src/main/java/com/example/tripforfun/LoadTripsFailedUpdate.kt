/*
 * Stops loading and flags a load failure, keeping lists already shown.
 */
package com.example.tripforfun

private class LoadTripsFailedUpdate {
    operator fun invoke(state: MyTripsUiState): MyTripsUiState =
        state.copy(
            isLoading = false,
            dbError = MyTripsMessage.LoadFailed
        )
}
