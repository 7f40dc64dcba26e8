package com.example.tripforfun

/**
 * Preview variants and the confirmed variant id stay as they were. Only pending state resets.
 */
internal fun TripArchitectUiState.withRouteVariantAddFailed(): TripArchitectUiState =
    copy(
        routePreviewSelectionPending = false,
        routePreviewPendingVariantId = null,
        message = TripArchitectMessage.RouteVariantAddFailed,
    )
