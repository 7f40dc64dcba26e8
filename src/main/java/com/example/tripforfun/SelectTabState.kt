/*
 * Returns a copy of the state with the given tab selected and every other field unchanged.
 */
package com.example.tripforfun

internal fun selectTabState(
  state: MyTripsUiState,
  tab: MyTripsContentTab,
): MyTripsUiState {
  return state.copy(selectedTab = tab)
}
