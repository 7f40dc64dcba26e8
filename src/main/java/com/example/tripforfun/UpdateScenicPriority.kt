/*
 * Stores the scenic priority in a copied state, clamped to the range 0.0 to 1.0.
 */
package com.example.tripforfun

import kotlin.ranges.coerceIn

/**
 * For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
 */
internal suspend fun updateScenicPriority(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        scenicPriority = (intent as TripArchitectIntent.UpdateScenicPriority).value.coerceIn(0.0, 1.0)
    )
