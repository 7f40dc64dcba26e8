package com.example.tripforfun

import kotlin.ranges.coerceIn

internal class TripArchitectGravelPreferenceUpdate(private val intent: TripArchitectIntent) : suspend (TripArchitectUiState) -> TripArchitectUiState {
    override suspend fun invoke(state: TripArchitectUiState): TripArchitectUiState = with(state) {
        // The index is clamped to 0..2, so 9 becomes 2; the route preview error is cleared.
        val safeIndex = (intent as TripArchitectIntent.SelectGravelPreference).index.coerceIn(0, 2)
        copy(
            gravelPreferenceIndex = safeIndex,
            routePreviewError = null,
        )
    }
}
