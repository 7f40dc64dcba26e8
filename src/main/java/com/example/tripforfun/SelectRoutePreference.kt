package com.example.tripforfun

/**
 * Discards the route and exports made under the previous preference.
 */
internal suspend fun selectRoutePreference(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        routePreference = (intent as TripArchitectIntent.SelectRoutePreference).preference
    )
