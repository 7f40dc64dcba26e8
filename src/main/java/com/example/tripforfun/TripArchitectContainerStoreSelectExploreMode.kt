/*
 * Copies the state with the explore mode from a SelectExploreMode intent; other intents make the
 * cast throw.
 */
package com.example.tripforfun

internal fun selectExploreMode(state: TripArchitectUiState, intent: TripArchitectIntent): TripArchitectUiState {
    return state.copy(
        exploreMode = (intent as TripArchitectIntent.SelectExploreMode).mode
    )
}
