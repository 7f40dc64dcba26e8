package com.example.tripforfun

private fun loadFailedState(state: MyTripsUiState): MyTripsUiState {
  // Ends loading, clears all pending save-to-builder ids, shows LoadFailed.
  return state.copy(
    isLoading = false,
    message = MyTripsMessage.LoadFailed,
    savingToBuilderTripIds = emptySet(),
  )
}
