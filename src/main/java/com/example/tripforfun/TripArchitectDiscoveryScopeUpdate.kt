/*
 * Copies the state with the discovery scope index from a SelectDiscoveryScope intent.
 */
package com.example.tripforfun

import kotlin.ranges.coerceIn

internal class TripArchitectDiscoveryScopeUpdate(private val intent: TripArchitectIntent) : suspend (TripArchitectUiState) -> TripArchitectUiState {
    override suspend fun invoke(state: TripArchitectUiState): TripArchitectUiState = with(state) {
        // The index is clamped to 0..2, so 5 becomes 2; the route preview error is left as it is.
        copy(
            discoveryScopeIndex = (intent as TripArchitectIntent.SelectDiscoveryScope).index.coerceIn(0, 2)
        )
    }
}
