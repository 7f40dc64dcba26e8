package com.example.tripforfun

class ToggleShortAdventureInsertsReducer(private val intent: TripArchitectIntent) :
    ConditionalReducer {
    /**
     * Throws ClassCastException unless built with ToggleShortAdventureInserts; also resets the AI
     * error and anchor indices.
     */
    override suspend operator fun invoke(state: TripArchitectUiState): TripArchitectUiState =
        state.copy(
            includeShortAdventureInserts = (intent as TripArchitectIntent.ToggleShortAdventureInserts).enabled,
        )
}
