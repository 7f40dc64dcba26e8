package com.example.tripforfun

class UpdateDirectionAreaReducer(private val intent: TripArchitectIntent) : ConditionalReducer {
    override suspend operator fun invoke(state: TripArchitectUiState): TripArchitectUiState {
        val value = (intent as TripArchitectIntent.UpdateDirectionArea).value
        // Without a selected place there is nothing to invalidate.
        val keepSelection = state.selectedDestinationPlace == null ||
            state.selectedDestinationPlace?.name == value.trim()
        // Input matching the selected place's name, ignoring spaces around the input, keeps that
        // place. Other text drops the place, its search results and coordinates.
        return state.copy(
            directionAreaInput = value,
            destinationSearchResults = if (keepSelection) state.destinationSearchResults else emptyList(),
            selectedDestinationPlace = if (keepSelection) state.selectedDestinationPlace else null,
            destinationSearchError = null,
            destinationLatInput = if (keepSelection) state.destinationLatInput else "",
            destinationLonInput = if (keepSelection) state.destinationLonInput else "",
        )
    }
}
