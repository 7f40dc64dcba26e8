package com.example.tripforfun

private fun markSyncing(state: MyTripsUiState): MyTripsUiState {
  // Also clears any shown message when a sync starts.
  return state.copy(
    isSyncingUserData = true,
    dbError = null,
  )
}
