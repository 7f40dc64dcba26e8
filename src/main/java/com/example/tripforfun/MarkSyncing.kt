/*
 * Flags a user-data sync as running and clears any earlier database error.
 */
package com.example.tripforfun

internal fun markSyncing(state: MyTripsUiState): MyTripsUiState {
  return state.copy(
    isSyncingUserData = true,
    dbError = null,
  )
}
