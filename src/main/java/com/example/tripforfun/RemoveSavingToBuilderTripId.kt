/*
 * Drops one trip id from the pending builder saves; an absent id leaves the set unchanged.
 */
package com.example.tripforfun

internal fun removeSavingToBuilderTripId(
  state: MyTripsUiState,
  tripId: String,
): MyTripsUiState {
  return state.copy(savingToBuilderTripIds = state.savingToBuilderTripIds - tripId)
}
