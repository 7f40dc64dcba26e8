package com.example.tripforfun

import kotlin.ranges.coerceIn

internal class TripArchitectOffroadPreferenceUpdate(private val intent: TripArchitectIntent) : suspend (TripArchitectUiState) -> TripArchitectUiState {
    override suspend fun invoke(state: TripArchitectUiState): TripArchitectUiState = with(state) {
        // The index is clamped to 0..3, so 7 becomes 3, and the stale route preview error
        // is cleared.
        copy(
            offroadPreferenceIndex = (intent as TripArchitectIntent.SelectOffroadPreference).index.coerceIn(0, 3),
            routePreviewError = null,
        )
    }
}
