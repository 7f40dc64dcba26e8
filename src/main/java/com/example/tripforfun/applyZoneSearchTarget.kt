package com.example.tripforfun

import kotlin.jvm.internal.Ref

private fun applyZoneSearchTarget(
    uiState: TripArchitectUiState,
    center: Ref.ObjectRef<GeoPoint?>,
    bounds: Ref.ObjectRef<ServerDiscoveryBoundingBoxDto?>,
    radiusKm: Ref.IntRef
): TripArchitectUiState {
    // Needs a center or bounds; with neither, only the messages change.
    return if (center.element == null && bounds.element == null) {
        uiState.copy(
            infoMessage = null,
            errorMessage = TripArchitectMessage.MissingMapTargetOrPlanPoint
        )
    } else {
        // Bounds win: center falls back to their midpoint, and the radius message shows only
        // without bounds.
        uiState.copy(
            activeDiscoveryZoneBounds = bounds.element,
            activeDiscoveryZoneCenter = center.element ?: bounds.element?.centerPoint(),
            hasPendingZoneChange = false,
            infoMessage = if (bounds.element != null) {
                TripArchitectMessage.VisibleMapZoneReady
            } else {
                TripArchitectMessage.ZoneReady(radiusKm.element)
            },
            errorMessage = null
        )
    }
}
