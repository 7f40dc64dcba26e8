/*
 * Returns a state transform that adds zoneId to generatingWalkZoneIds.
 */
package com.example.tripforfun

internal fun walkChainGeneratingAdder(
    zoneId: String,
): suspend (TripArchitectUiState) -> TripArchitectUiState = { latestState ->
    latestState.copy(
        generatingWalkZoneIds = latestState.generatingWalkZoneIds + zoneId,
    )
}
