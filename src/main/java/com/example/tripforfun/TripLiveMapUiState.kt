/*
 * Holds what the live map renders, plus properties derived from that data.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIState

/** Immutable rendering state for the live map. */
data class TripLiveMapUiState(
    val currentTripId: String? = null,
    val hasLocationPermission: Boolean = false,
    val trackPoints: List<GeoPoint> = emptyList(),
    val pois: List<PoiPoint> = emptyList(),
    val poiIdsByIndex: List<Long> = emptyList(),
    val currentLocation: GeoPoint? = null,
    val activePlanTitle: String? = null,
    val activePlanStageTitle: String? = null,
    val plannedRoutePoints: List<GeoPoint> = emptyList(),
    val errorMessage: TripLiveMapMessage? = null,
) : MVIState {
    val isTracking: Boolean get() = currentTripId != null

    /**
     * Uses the current location, else the last track point, and is null if neither exists.
     */
    val mapFocusPoint: GeoPoint?
        get() = currentLocation ?: trackPoints.lastOrNull()

    /**
     * Needs at least two route points, so a single point counts as no active plan.
     */
    val hasActivePlan: Boolean get() = plannedRoutePoints.size >= 2
}
