package com.example.tripforfun

import kotlin.jvm.internal.Ref

/**
 * Writes a snapshot of this state into the refs. The state itself is never changed.
 */
internal fun TripArchitectUiState.selectRoutePreviewVariant(
    activeSessionIdRef: Ref.ObjectRef<String?>,
    selectedVariantRef: Ref.ObjectRef<TripArchitectRouteVariantUi?>,
    corridorWidthMetersRef: Ref.IntRef,
    isAlreadyConfirmedSnapshotRef: Ref.BooleanRef,
    variantId: String,
) {
    activeSessionIdRef.element = activeSessionId
    // Null when no preview variant has this id, e.g. after the list is emptied on add.
    selectedVariantRef.element = routePreviewVariants.firstOrNull { it.variantId == variantId }
    corridorWidthMetersRef.element = routeCorridorWidthMeters
    // Confirmed only if this variant is the confirmed one and its route preview item is already in the basket.
    isAlreadyConfirmedSnapshotRef.element =
        confirmedRoutePreviewVariantId == variantId &&
            basketItems.any { it.itemId == "route-preview-active" || it.sourceSegmentId == "route-preview:active" }
}
