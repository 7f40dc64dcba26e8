package com.example.tripforfun

/**
 * Preview variants and the confirmed variant id stay as they were. Only the error is set.
 */
internal fun TripArchitectUiState.withRouteVariantAddFailed(): TripArchitectUiState =
    copy(
        sessionError = TripArchitectMessage.RouteVariantAddFailed,
    )
