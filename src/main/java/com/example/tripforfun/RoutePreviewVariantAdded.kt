package com.example.tripforfun

/**
 * Marks the variant confirmed and empties the preview list. Selection stays pending.
 */
internal fun TripArchitectUiState.withRouteVariantAdded(variant: TripArchitectRouteVariantUi): TripArchitectUiState =
    copy(
        confirmedRoutePreviewVariantId = variant.variantId,
        routePreviewVariants = emptyList(),
        routePreviewError = null,
        routePreviewSelectionPending = true,
        routePreviewPendingVariantId = null,
        pendingConfirmation = null,
        message = null,
    )
