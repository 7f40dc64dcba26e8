/*
 * Marks a failed load: stops loading, records the error and clears any pending builder saves.
 */
package com.example.tripforfun

internal fun loadFailedState(state: MyTripsUiState): MyTripsUiState {
  return state.copy(
    isLoading = false,
    dbError = MyTripsMessage.LoadFailed,
    savingToBuilderTripIds = emptySet(),
  )
}
