package com.example.tripforfun

/**
 * Discards the route and exports made under the previous preference.
 */
internal suspend fun selectRoutePreference(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        routeResult = null,
        gpxUri = null,
        gpdxUri = null,
        routePreference = (intent as TripArchitectIntent.SelectRoutePreference).preference
    )
