package com.example.tripforfun

import kotlin.ranges.coerceIn

private class TripArchitectGravelPreferenceUpdate(private val intent: TripArchitectIntent) : suspend TripArchitectUiState.() -> TripArchitectUiState {
    override suspend fun invoke(state: TripArchitectUiState): TripArchitectUiState = with(state) {
        // Clamping first keeps the stored index and its ratio in step, so 9 becomes 2 and maps to
        // 0.75.
        val safeIndex = (intent as TripArchitectIntent.SelectGravelPreference).index.coerceIn(0, 2)
        copy(
            gravelPreferenceIndex = safeIndex,
            gravelRatioMinimum = when (safeIndex) {
                // Any preference change clears the itinerary and route preview.
                0 -> 0.0
                1 -> 0.35
                else -> 0.75
            },
            itineraryIntent = null,
            routePreview = null,
            routePreviewError = null,
        )
    }
}
