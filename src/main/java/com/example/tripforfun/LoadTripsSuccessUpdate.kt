/*
 * Applies a finished load to the UI state: the trip and place cards, sync summary and data access
 * captured at construction replace the current values, and loading ends.
 */
package com.example.tripforfun

private class LoadTripsSuccessUpdate(
    private val tripCards: List<MyTripCardUi>,
    private val placeCards: List<MyPlaceCardUi>,
    private val syncSummary: UserSyncLocalSummary,
    private val access: LocalUserDataAccess
) {
    /**
     * Replaces both lists outright and clears any earlier error.
     */
    operator fun invoke(state: MyTripsUiState): MyTripsUiState =
        state.copy(
            isLoading = false,
            trips = tripCards,
            places = placeCards,
            dbError = null,
            userSyncSummary = syncSummary,
            localDataAccess = access
        )
}
