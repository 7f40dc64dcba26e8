package com.example.tripforfun

import kotlin.ranges.coerceIn

internal class TripArchitectAdventureRoadPreferenceUpdate(private val intent: TripArchitectIntent) : suspend (TripArchitectUiState) -> TripArchitectUiState {
    override suspend fun invoke(state: TripArchitectUiState): TripArchitectUiState = with(state) {
        // This is clamped to 0..3 like offroad, and any change clears the route
        // preview error.
        copy(
            adventureRoadPreferenceIndex = (intent as TripArchitectIntent.SelectAdventureRoadPreference).index.coerceIn(0, 3),
            routePreviewError = null,
        )
    }
}
