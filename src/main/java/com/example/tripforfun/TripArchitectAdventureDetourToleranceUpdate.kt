package com.example.tripforfun

import kotlin.ranges.coerceIn

internal class TripArchitectAdventureDetourToleranceUpdate(private val intent: TripArchitectIntent) : suspend (TripArchitectUiState) -> TripArchitectUiState {
    override suspend fun invoke(state: TripArchitectUiState): TripArchitectUiState = with(state) {
        // This is clamped to 0..2, not 0..3 as for road preferences, so 4 becomes 2. The preview
        // error is cleared.
        copy(
            adventureDetourToleranceIndex = (intent as TripArchitectIntent.SelectAdventureDetourTolerance).index.coerceIn(0, 2),
            routePreviewError = null,
        )
    }
}
