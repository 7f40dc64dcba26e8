package com.example.tripforfun

class ToggleMaximumLegalOsmOffroadReducer(private val intent: TripArchitectIntent) :
    ConditionalReducer {
    /**
     * Sets whether legal OSM offroad tracks may be used to the full.
     */
    override suspend operator fun invoke(state: TripArchitectUiState): TripArchitectUiState =
        state.copy(
            maximumLegalOsmOffroad = (intent as TripArchitectIntent.ToggleMaximumLegalOsmOffroad).enabled,
        )
}
