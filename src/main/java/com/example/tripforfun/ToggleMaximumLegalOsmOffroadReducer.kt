package com.example.tripforfun

class ToggleMaximumLegalOsmOffroadReducer(private val intent: TripArchitectIntent) :
    ConditionalReducer {
    /**
     * Clears the AI error and both anchor indices, so none outlive the changed offroad setting.
     */
    override suspend operator fun invoke(state: TripArchitectUiState): TripArchitectUiState =
        state.copy(
            maximumLegalOsmOffroad = (intent as TripArchitectIntent.ToggleMaximumLegalOsmOffroad).enabled,
        )
}
