package com.example.tripforfun

/**
 * Sets the route preference; the route preview follows on the next refresh.
 */
internal suspend fun selectRoutePreference(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        routePreference = (intent as TripArchitectIntent.SelectRoutePreference).preference
    )
