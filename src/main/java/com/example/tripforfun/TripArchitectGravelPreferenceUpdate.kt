package com.example.tripforfun

import kotlin.ranges.coerceIn

internal class TripArchitectGravelPreferenceUpdate(private val intent: TripArchitectIntent) : suspend (TripArchitectUiState) -> TripArchitectUiState {
    override suspend fun invoke(state: TripArchitectUiState): TripArchitectUiState = with(state) {
        // Clamping first keeps the stored index and its ratio in step, so 9 becomes 2 and maps to
        // 0.75.
        val safeIndex = (intent as TripArchitectIntent.SelectGravelPreference).index.coerceIn(0, 2)
        copy(
            gravelPreferenceIndex = safeIndex,
            routePreviewError = null,
        )
    }
}
