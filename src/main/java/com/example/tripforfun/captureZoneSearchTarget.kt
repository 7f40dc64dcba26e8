/*
 * Records the active zone center, visible map bounds and radius into the same kinds of holders
 * that applyZoneSearchTarget takes.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun captureZoneSearchTarget(
    state: TripArchitectUiState,
    center: Ref.ObjectRef<GeoPoint?>,
    bounds: Ref.ObjectRef<ServerDiscoveryBoundingBoxDto?>,
    radiusKm: Ref.IntRef
) {
    center.element = state.activeDiscoveryZoneCenter
    bounds.element = state.visibleMapBounds
    radiusKm.element = state.discoveryRadiusKm
}
