/*
 * Applies an UpdateDiscoveryRadius intent by returning a state copy in which only the discovery
 * radius changes.
 */
package com.example.tripforfun

import kotlin.ranges.coerceIn

/**
 * Any other intent type makes the cast throw when invoked.
 */
internal class TripArchitectDiscoveryRadiusUpdate(private val intent: TripArchitectIntent) : suspend (TripArchitectUiState) -> TripArchitectUiState {
    override suspend fun invoke(state: TripArchitectUiState): TripArchitectUiState = with(state) {
        // The radius is clamped to 1..50 km, so 80 becomes 50.
        copy(
            discoveryRadiusKm = (intent as TripArchitectIntent.UpdateDiscoveryRadius).radiusKm.coerceIn(1, 50),
        )
    }
}
