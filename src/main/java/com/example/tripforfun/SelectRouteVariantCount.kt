/*
 * Stores the chosen number of route variants in a copied state, clamped to 1..5.
 */
package com.example.tripforfun

import kotlin.ranges.coerceIn

/**
 * For example, a request for 8 is stored as 5, and 0 as 1.
 */
internal suspend fun selectRouteVariantCount(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        routeVariantCount = (intent as TripArchitectIntent.SelectRouteVariantCount).count.coerceIn(1, 5)
    )
