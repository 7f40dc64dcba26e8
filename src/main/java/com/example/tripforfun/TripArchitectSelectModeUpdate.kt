package com.example.tripforfun

internal class TripArchitectSelectModeUpdate(private val intent: TripArchitectIntent) : suspend (TripArchitectUiState) -> TripArchitectUiState {
    override suspend fun invoke(state: TripArchitectUiState): TripArchitectUiState = with(state) {
        // The checks below use the newly selected mode, not the one in the current state
        val selectedMode = (intent as TripArchitectIntent.SelectMode).mode
        // Outside WALK_ONLY the start flag is forced true, and in WALK_ONLY the walk-base flag is.
        // Overnight is REQUIRED only for OVERNIGHT_FIRST. The old preview error is
        // dropped.
        copy(
            selectedMode = selectedMode,
            useCurrentLocationAsStart = if (selectedMode == PlannerMode.WALK_ONLY) useCurrentLocationAsStart else true,
            useCurrentLocationAsWalkBase = if (selectedMode != PlannerMode.WALK_ONLY) useCurrentLocationAsWalkBase else true,
            overnightPolicy = if (selectedMode == PlannerMode.OVERNIGHT_FIRST) OvernightPolicy.REQUIRED else OvernightPolicy.NONE,
            routePreviewError = null,
        )
    }
}
