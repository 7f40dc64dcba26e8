package com.example.tripforfun

/**
 * Marks the variant confirmed and empties the preview list.
 */
internal fun TripArchitectUiState.withRouteVariantAdded(variant: TripArchitectRouteVariantUi): TripArchitectUiState =
    copy(
        confirmedRoutePreviewVariantId = variant.variantId,
        routePreviewVariants = emptyList(),
        routePreviewError = null,
        sessionMessage = null,
    )
