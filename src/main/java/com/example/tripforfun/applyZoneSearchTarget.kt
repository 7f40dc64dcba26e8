/*
 * Turns a captured zone target into state: with neither a center nor bounds it reports a missing
 * target, otherwise it stores both and marks the zone clean.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun applyZoneSearchTarget(
    uiState: TripArchitectUiState,
    center: Ref.ObjectRef<GeoPoint?>,
    bounds: Ref.ObjectRef<ServerDiscoveryBoundingBoxDto?>,
    radiusKm: Ref.IntRef
): TripArchitectUiState {
    return if (center.element == null && bounds.element == null) {
        uiState.copy(
            sessionMessage = null,
            sessionError = TripArchitectMessage.MissingMapTargetOrPlanPoint
        )
    } else {
        // With no captured center, the center falls back to the middle of the bounds.
        uiState.copy(
            lastDiscoveryMapBounds = bounds.element,
            lastDiscoveryZoneCenter = center.element ?: bounds.element?.centerPoint(),
            isDiscoveryZoneDirty = false,
            sessionMessage = if (bounds.element != null) {
                // Bounds take precedence for the message, so the radius appears only when just a
                // center was captured.
                TripArchitectMessage.VisibleMapZoneReady
            } else {
                TripArchitectMessage.ZoneReady(radiusKm.element)
            },
            sessionError = null
        )
    }
}
