/*
 * Sets includeShortAdventureInserts to the intent's enabled flag instead of inverting the current
 * value, so repeating the same intent changes nothing.
 */
package com.example.tripforfun

class ToggleShortAdventureInsertsReducer(private val intent: TripArchitectIntent) :
    ConditionalReducer {
    /**
     * Throws ClassCastException unless built with ToggleShortAdventureInserts.
     */
    override suspend operator fun invoke(state: TripArchitectUiState): TripArchitectUiState =
        state.copy(
            includeShortAdventureInserts = (intent as TripArchitectIntent.ToggleShortAdventureInserts).enabled,
        )
}
